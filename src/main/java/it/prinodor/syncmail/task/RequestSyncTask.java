/*
 * Starts sync for a batch of accounts and then narrows it to the app's stored configuration.
 * doInBackground saves the accounts and registers a sync status observer. It then records each
 * account as temporary in MyApp and starts sync on all of that account's syncable authorities.
 * Next, performRequest keeps only the database-listed authorities running for managed accounts and
 * leaves every authority running for the others. onPostExecute hands each account to its own
 * WaitAndApplyConfig task. The observer reads the same accountsList field and only logs
 * authorities whose sync is neither active nor pending.
 */
package it.prinodor.syncmail.task;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.os.AsyncTask;
import android.util.Log;

import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.db.AlarmDbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AsycTask che si occupa di recuperare i dati degli account
 * Esegue le richieste di stop e richieste di sync
 */
public class RequestSyncTask extends AsyncTask<Account, Void, Void> {

    private static final String TAG = "RequestSyncTask";

    private Context mContex;
    /**
     * Assigned at the start of doInBackground, before the observer is registered, so
     * onStatusChanged and onPostExecute both read the filled array.
     */
    private Account[] accountsList;

    public RequestSyncTask(Context context) {
        super();
        mContex = context;
    }

    @Override
    protected Void doInBackground(Account... accounts) {
        this.accountsList = accounts;
        // The two observer types are combined with a bitwise OR, so the observer is called when
        // either running syncs or queued syncs change.
        ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE | ContentResolver.SYNC_OBSERVER_TYPE_PENDING, syncStatusObserver);


        // Aggiungo gli account temporanei alla variabile globale
        for (Account currentAccount : this.accountsList) {
            MyApp myApp = (MyApp) mContex.getApplicationContext();
            myApp.addTempAccount(currentAccount);

            // Metto in continuous sync tutte le authority dell'account
            HashMap<String, Boolean> currentAccountSyncableStatusMap = SyncManager.getAccountSyncableStatus(currentAccount);
            Set<Map.Entry<String, Boolean>> entrys = currentAccountSyncableStatusMap.entrySet();
            Iterator<Map.Entry<String, Boolean>> iterator = entrys.iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> pairs = iterator.next();
                String authority = pairs.getKey();

                // This first pass starts every authority, including ones that performRequest then
                // stops for a managed account.
                SyncManager.startSync(mContex, currentAccount, authority);

                iterator.remove();
            }
        }

        // This loop runs only after every account has been through the loop above.
        for (Account account : accountsList){
            performRequest(account);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        for (Account account : accountsList){
            WaitAndApplyConfig task =  new WaitAndApplyConfig(mContex);
            // The thread pool executor lets the per-account tasks run side by side instead of one
            // after another on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
        }
    }

    private void performRequest(Account account){
        // The managed list is reloaded from the database for each account, and the check relies on
        // Account equality.
        ArrayList<Account> managedAccount = AlarmDbManager.getManagedAccount(mContex);
        boolean isManaged = managedAccount.contains(account);

        if (isManaged) {
            syncManagedAuthority(account);
        } else {
            synAllAuthority(account);
        }

    }

    /**
     * Il metodo si occupa di gestire l'account corrente avviando gli sync sulle authority
     * gestite e fermando quelli sulle altre
     */
    private void syncManagedAuthority(Account account) {
        ArrayList<String> authorityList = AlarmDbManager.getAccountAuthorityList(mContex, account);
        HashMap<String, Boolean> currentAccountSyncableStatusMap = SyncManager.getAccountSyncableStatus(account);

        Set<Map.Entry<String, Boolean>> entrys = currentAccountSyncableStatusMap.entrySet();
        Iterator<Map.Entry<String, Boolean>> iterator = entrys.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> pairs = iterator.next();
            String authority = pairs.getKey();

            // Nota se authorityList è vuota si entra sempre all'interno dell'else
            if (authorityList.contains(authority)) {
                SyncManager.startSync(mContex, account, authority);
            } else {
                SyncManager.stopSync(mContex, account, authority);
            }
        }
    }

    private void synAllAuthority(Account account){
        HashMap<String, Boolean> currentAccountSyncableStatusMap = SyncManager.getAccountSyncableStatus(account);

        Set<Map.Entry<String, Boolean>> entrys = currentAccountSyncableStatusMap.entrySet();
        Iterator<Map.Entry<String, Boolean>> iterator = entrys.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> pairs = iterator.next();
            String authority = pairs.getKey();

            // Unlike syncManagedAuthority, this method never stops an authority.
            SyncManager.startSync(mContex, account, authority);

            Log.e(TAG, "Start sync: account = "+ account.name +", authority ="+ authority);
        }
    }

    private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            Log.d(TAG, "Sync status changed: " + which);
            for (Account account : accountsList) {
                HashMap<String, Boolean> currentAccountSyncableStatusMap = SyncManager.getAccountSyncableStatus(account);

                Set<Map.Entry<String, Boolean>> entrys = currentAccountSyncableStatusMap.entrySet();
                Iterator<Map.Entry<String, Boolean>> iterator = entrys.iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Boolean> pairs = iterator.next();
                    String authority = pairs.getKey();

                    // An authority is logged as finished only when both checks are false.
                    if (!ContentResolver.isSyncActive(account, authority) && !ContentResolver.isSyncPending(account, authority)) {
                        // Sync has finished
                        Log.d(TAG, "Sync finished for account:" + account.name + " & authority = " + authority+" -> should refresh nao!!");
                    }

                    iterator.remove();
                }
            }
        }
    };
}
