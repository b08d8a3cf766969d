/*
 * Background task that waits a fixed window, then reapplies the stored sync configuration to every
 * managed account, and finally calls removeTempAccount on the application for each account passed
 * to execute.
 */
package it.prinodor.syncmail.task;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.services.SyncService;

import java.util.ArrayList;

public class WaitAndApplyConfig extends AsyncTask<Account, Void, Void> {

    private Context mContex;
    private static final String TAG = "WaitAndApplyConfig";
    public static final int ACTIVITY_WINDOW = 3; // 3 minutes

    public WaitAndApplyConfig(Context aContext) {
        this.mContex = aContext;
    }

    @Override
    protected Void doInBackground(Account... accounstList) {
        // The managed list is read before the sleep, so an account added during the wait is not
        // reapplied by this run.
        ArrayList<Account> accounts = AlarmDbManager.getManagedAccount(mContex);
        try {
            // ACTIVITY_WINDOW minutes in milliseconds: 1000 * 60 * 3 = 180000. An interrupt is
            // only logged, and the task goes on to reapply.
            Thread.sleep(1000 * 60 * ACTIVITY_WINDOW);
        } catch (InterruptedException e) {
            Log.d(TAG, "Interruzione del task sleep");
        }
        for(Account a: accounts) {
            SyncService.applyCurrentConfiguration(mContex, a);
        }
        for(Account account: accounstList) {
            MyApp myApp = (MyApp) mContex.getApplicationContext();
            myApp.removeTempAccount(account);
        }
        return null;
    }
}
