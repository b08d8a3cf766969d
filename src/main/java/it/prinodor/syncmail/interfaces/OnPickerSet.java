package it.prinodor.syncmail.interfaces;

/**
 * Interfaccia creata per il listener onTimeSet del picker
 */
public interface OnPickerSet {
    /**
     * requestCode tells which picker set the time when several share one listener.
     */
    void onTimeSet(int hourOfDay, int minute, int requestCode);
}
