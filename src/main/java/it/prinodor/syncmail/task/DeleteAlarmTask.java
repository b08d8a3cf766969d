/*
 * Removes an account from the app's scheduling. It cancels the account's system alarms, deletes
 * its alarm rows from the database and restarts sync on every syncable authority of the account.
 * Around the background work, the account is marked busy in MyApp. A "taskFinished" broadcast with
 * STATUS true is sent before the work and one with STATUS false after it, both with ACTION false.
 * The last step refreshes the home-screen widgets.
 */
package it.prinodor.syncmail.task;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import it.prinodor.syncmail.alarm.AlarmReceiver;
import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.types.BundleParameters;
import it.prinodor.syncmail.widget.AccountListAppWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AsynkTask per eliminare gli alarm dal db
 */
public class DeleteAlarmTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "DeleteAlarmTask";

    /**
     * Used on both the main thread and the background thread; each use takes the application
     * context from it.
     */
    private Context context;
    private Account account;

    public DeleteAlarmTask(Context aContext, Account aAccount) {
        super();
        this.account = aAccount;
        this.context = aContext;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        MyApp myApp = (MyApp) context.getApplicationContext();
        myApp.addAccount(account);

        // STATUS true here signals that work on this account has begun; the matching broadcast in
        // onPostExecute carries false.
        Intent broadIntent = new Intent("it.prinodor.intents.taskFinished");
        broadIntent.putExtra(BundleParameters.ACCOUNT_NAME.getName(), account.name);
        broadIntent.putExtra(BundleParameters.ACCOUNT_TYPE.getName(), account.type);
        broadIntent.putExtra(BundleParameters.ACTION.getName(), false);
        broadIntent.putExtra(BundleParameters.STATUS.getName(), true);
        context.getApplicationContext().sendBroadcast(broadIntent);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Context appContext = context.getApplicationContext();


        // The alarms are read before their rows are deleted, because those rows hold the ids
        // needed to cancel the system alarms.
        ArrayList<Alarm> currentAlarms = AlarmDbManager.getAllAccountAlarms(appContext, account);
        // Cancello gli alarm a SO
        for (Alarm alarm : currentAlarms) {
            // Only alarms whose stored pending intent id is non-zero are cancelled with the
            // system; alarms with id 0 are only removed from the database.
            if (alarm.getPendingIntent() != 0) {
                AlarmReceiver.cancelAlarm(context.getApplicationContext(), alarm);
            }
        }

        // Cancello i vecchi alarm
        AlarmDbManager.deleteAllAccountAlarm(appContext, account);

        // Metto in continuous sync tutte le authority dell'account selezionato
        unmanageAccountSync();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        MyApp myApp = (MyApp) context.getApplicationContext();
        // This runs on the main thread after doInBackground returns, so the account stays marked
        // in MyApp for the whole background run.
        myApp.removeAccount(account);

        Intent broadIntent = new Intent("it.prinodor.intents.taskFinished");
        broadIntent.putExtra(BundleParameters.ACCOUNT_NAME.getName(), account.name);
        broadIntent.putExtra(BundleParameters.ACCOUNT_TYPE.getName(), account.type);
        broadIntent.putExtra(BundleParameters.ACTION.getName(), false);
        broadIntent.putExtra(BundleParameters.STATUS.getName(), false);
        context.getApplicationContext().sendBroadcast(broadIntent);

        Log.d(TAG, "-> Updating widget");
        AccountListAppWidget.updateWidgets(context);
    }


    /**
     * Riattiva la sincronizzazione di tutte le authority sincronizzabili dell'account,
     * che non è più gestito dall'app
     */
    private void unmanageAccountSync() {
        // Every authority in the map gets startSync, whatever its boolean value; the value itself
        // is never read.
        HashMap<String, Boolean> currentAccountSyncableStatusMap = SyncManager.getAccountSyncableStatus(account);
        Set<Map.Entry<String, Boolean>> entrys = currentAccountSyncableStatusMap.entrySet();
        Iterator<Map.Entry<String, Boolean>> iterator = entrys.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> pairs = iterator.next();
            String authority = pairs.getKey();

            SyncManager.startSync(this.context, account, authority);
        }
    }
}
