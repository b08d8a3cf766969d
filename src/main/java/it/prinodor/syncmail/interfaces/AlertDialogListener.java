package it.prinodor.syncmail.interfaces;

/**
 * Interfaccia creata per essere utilizzata nel DialogFragment
 */
public interface AlertDialogListener {

    /**
     * requestCode tells apart dialogs sharing one listener; response carries the boolean result.
     */
    void onAlertDialogResponse(int requestCode, boolean response);
}
