/*
 * Home-screen widget provider that lists the managed mail accounts and reacts to taps on them.
 * onUpdate binds each widget's list to AccountListWidgetService and sets one broadcast
 * PendingIntent template pointing back at this class. AccountListRemoteViewFactory fills that
 * template per row with the account name, the account type and one of two actions. onReceive then
 * either opens DetailActivity for that account or starts a RequestSyncTask with a toast, unless
 * MyApp already holds the account through isInTempAccount. updateWidgets makes every placed list
 * reload its data after the managed accounts change.
 */
package it.prinodor.syncmail.widget;

import android.accounts.Account;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.activities.DetailActivity;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.task.RequestSyncTask;
import it.prinodor.syncmail.task.WaitAndApplyConfig;
import it.prinodor.syncmail.types.BundleParameters;

public class AccountListAppWidget extends AppWidgetProvider {


    /**
     * These extra keys and action strings are shared with AccountListRemoteViewFactory, which puts
     * them into the fill-in intent of each row.
     */
    public static final  String EXTRA_ACCOUNT_NAME = "it.prinodor.syncmail.accountName";
    public static final  String EXTRA_ACCOUNT_TYPE = "it.prinodor.syncmail.accountType";
    public static final String ACTION_OPEN_DETAIL = "it.prinodor.syncmail.actionOpenDetail";
    public static final String ACTION_FETCH_MAIL = "it.prinodor.syncmail.actionFetchMail";

    private static final String TAG = "AccountListAppWidget";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Read before the action is checked. On system widget broadcasts these extras are absent
        // and both values are null; they are then only used in the log line.
        String accountName  = intent.getStringExtra(EXTRA_ACCOUNT_NAME);
        String accountType  = intent.getStringExtra(EXTRA_ACCOUNT_TYPE);


        // Actions are matched ignoring case. On a row tap, the action comes from that row's
        // fill-in intent merged into the template.
        if (intent.getAction().equalsIgnoreCase(ACTION_OPEN_DETAIL)) {
            Intent i = new Intent(context, DetailActivity.class);
            Bundle b = new Bundle();
            b.putString(BundleParameters.ACCOUNT_NAME.getName(), accountName);
            b.putString(BundleParameters.ACCOUNT_TYPE.getName(), accountType);
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtras(b);
            context.startActivity(i);
        } else if (intent.getAction().equalsIgnoreCase(ACTION_FETCH_MAIL)) {

            MyApp myApp = (MyApp) context.getApplicationContext();
            Account account = new Account(accountName, accountType);
            // If MyApp already lists the account through isInTempAccount, the user only gets the
            // already-active toast, so repeated taps do not start another RequestSyncTask for it.
            if (!myApp.isInTempAccount(account)) {
                RequestSyncTask requestSyncTask = new RequestSyncTask(context);

                // RequestSyncTask takes an array of accounts; here it is one account built from
                // the same name and type.
                Account [] accounts = {new Account(accountName, accountType)};
                requestSyncTask.execute(accounts);

                // show the toast for the start of sync
                String syncActive = context.getString(R.string.widget_sync_active);
                String syncActiveMinutes = context.getString(R.string.widget_sync_active_minutes);
                // The toast text is three parts joined together: the first string, the value of
                // WaitAndApplyConfig.ACTIVITY_WINDOW, and the minutes string.
                Toast.makeText(context, syncActive + WaitAndApplyConfig.ACTIVITY_WINDOW + syncActiveMinutes, Toast.LENGTH_SHORT).show();
            } else {
               String syncAlreadyActive = context.getString(R.string.widget_sync_already_active);
               Toast.makeText(context, syncAlreadyActive, Toast.LENGTH_SHORT).show();
           }


        } else {
            // Every other broadcast, including the standard widget update, goes to
            // AppWidgetProvider, which dispatches it to onUpdate and the other callbacks.
            Log.d(TAG, "Intent receive with UNKNOWN ACTION, extra = " + intent.getStringExtra(EXTRA_ACCOUNT_NAME));
            super.onReceive(context, intent);
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {

            // Intent for the service that provides the list rows
            Intent intent = new Intent(context, AccountListWidgetService.class );
            // Set the App Widget ID to the intent

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Writing the extras into the data URI makes the intents for different widget IDs
            // unequal under Intent.filterEquals. Each widget therefore gets its own binding to the
            // service instead of sharing one factory.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.list_widget_layout);
            views.setRemoteAdapter(R.id.widget_list, intent);
            // The list_empty view is shown while the adapter reports zero rows, for example when
            // no account is managed.
            views.setEmptyView(R.id.widget_list, R.id.list_empty);


            // Broadcast template filled in by the clicks on the list items
            Intent startActivityIntent = new Intent(context, AccountListAppWidget.class);
            // Set the App Widget ID to the intent
            startActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);


            // Request code 0 and an intent that differs only in extras give every widget ID the
            // same PendingIntent. FLAG_UPDATE_CURRENT leaves it holding the widget ID from the
            // last pass of the loop. onReceive never reads that extra.
            PendingIntent startActivityPendingIntent = PendingIntent.getBroadcast(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A click on a row merges that row's fill-in intent, which supplies the action and
            // account extras, into this template before it is broadcast.
            views.setPendingIntentTemplate(R.id.widget_list, startActivityPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

    }

    //Static method to force the update of the widget if  the data underlie in the widget are changed
    public static void updateWidgets(Context context) {
        // Asks the host to call onDataSetChanged on the factory of every placed list widget. If no
        // widget is placed, the ID array is empty and nothing is refreshed.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, AccountListAppWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        appWidgetManager.notifyAppWidgetViewDataChanged(
                appWidgetIds, R.id.widget_list);
    }
}
