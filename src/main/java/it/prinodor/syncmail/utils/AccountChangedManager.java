/*
 * Compares the accounts the alarm database manages with the accounts SyncManager reports on the
 * device. checkConfiguredAccounts goes through every managed account. For each one no longer
 * reported, it cancels that account's scheduled alarms through AlarmReceiver and then deletes its
 * alarm rows. isAccountConfigured answers the same membership question for a single account.
 */
package it.prinodor.syncmail.utils;

import android.accounts.Account;
import android.content.Context;

import it.prinodor.syncmail.alarm.AlarmReceiver;
import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.db.AlarmDbManager;

import java.util.ArrayList;

public class AccountChangedManager {

    public static boolean isAccountConfigured(Context context, Account account){

        ArrayList<Account> systemAccounts = SyncManager.getAccountList(context);
        // contains uses Account.equals, which compares both name and type, so an account with the
        // same name but a different type does not count as configured.
        return systemAccounts.contains(account);

    }

    public static void checkConfiguredAccounts(Context context){
        ArrayList<Account> systemAccounts = SyncManager.getAccountList(context);
        ArrayList<Account> managedAccounts = AlarmDbManager.getManagedAccount(context);



        for(Account aManagedAccount: managedAccounts){

            boolean contains = systemAccounts.contains(aManagedAccount);
            if (!contains) {
                removeAccount(context, aManagedAccount);
            }
        }

    }


    private static void removeAccount(Context context, Account account){
        // The alarms are read and cancelled before the rows are deleted, because these rows are
        // the only list of alarms to cancel.
        ArrayList<Alarm> accountsAlarm = AlarmDbManager.getAllAccountAlarms(context, account);
        for(Alarm alarm: accountsAlarm){
            AlarmReceiver.cancelAlarm(context, alarm);
        }
        AlarmDbManager.deleteAllAccountAlarm(context, account);
    }
}
