/*
 * Started service run by the fetch-all widget button. It reads the managed accounts from
 * AlarmDbManager and handles each one in turn. If MyApp does not report the account through
 * isInTempAccount, it starts a RequestSyncTask for it and shows a toast with the activity window;
 * otherwise it shows the already-active toast. All the work happens in a single onStartCommand
 * call on the main thread, after which the service stops itself.
 */
package it.prinodor.syncmail.widget;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.task.RequestSyncTask;
import it.prinodor.syncmail.task.WaitAndApplyConfig;

import java.util.ArrayList;

public class FetchAllWidgetService extends Service {
    private static final String TAG = "FetchAllWidgetService";


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service only works when started by the widget's
        // PendingIntent.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no managed accounts the loop does nothing, and the service stops without showing
        // any toast.
        ArrayList<Account> managedAccounts = AlarmDbManager.getManagedAccount(getApplicationContext());


        // Context used everywhere
        Context context = getApplicationContext();
        MyApp myApp = (MyApp) getApplicationContext();



        // Each account gets its own toast, so three accounts queue three short toasts one after
        // another.
        for (Account account : managedAccounts) {

            if (!myApp.isInTempAccount(account)) {
                // call the force of sync
                RequestSyncTask requestSyncTask = new RequestSyncTask(context);

                Account [] accounts = {account};
                requestSyncTask.execute(accounts);

                // show the toast for the start of sync


                String syncActive = context.getString(R.string.widget_sync_active);
                String syncActiveMinutes = context.getString(R.string.widget_sync_active_minutes);
                Toast.makeText(context, syncActive + WaitAndApplyConfig.ACTIVITY_WINDOW + syncActiveMinutes, Toast.LENGTH_SHORT).show();
            } else {
                String syncAlreadyActive = context.getString(R.string.widget_sync_already_active);
                Toast.makeText(context, syncAlreadyActive, Toast.LENGTH_SHORT).show();
            }
        }

        // stopSelf(startId) stops the service only if no newer start request has arrived.
        // START_NOT_STICKY keeps the system from restarting it with no intent after it has been
        // killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }


}
