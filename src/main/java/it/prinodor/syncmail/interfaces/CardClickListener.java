package it.prinodor.syncmail.interfaces;

import android.accounts.Account;

/**
 * Interfaccia creata per la gestione del click del bottone della card
 */
public interface CardClickListener {

    /**
     * Action codes passed to onCardButtonPressed to tell which card button fired.
     */
    int ACTION_MODIFY = 0;
    int ACTION_SYNC_NOW = 1;


    void onCardButtonPressed(Account item, int action);
}
