package it.prinodor.syncmail.interfaces;

/**
 * Interfaccia di comunicazione tra Activity e AsyncTask in esecuzione
 */
public interface AsyncTaskListener {
    /**
     * Called by the running task when it ends, passing back an int status.
     */
    void onAsyncTaskComplete(int status);
}
