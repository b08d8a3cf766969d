/*
 * Supplies the rows of the account-list widget. It loads the managed accounts from AlarmDbManager
 * when created and again each time the host reports a data change. For each account it builds one
 * RemoteViews row with an icon chosen by account type and the account name. Each row gets two
 * fill-in intents: open-detail on the name and icon, and fetch-mail on the fetch button. These are
 * merged into the template set by AccountListAppWidget and arrive back in its onReceive.
 */
package it.prinodor.syncmail.widget;

import android.accounts.Account;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.db.AlarmDbManager;

import java.util.ArrayList;

public class AccountListRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * These account type strings are compared case-insensitively in getAccountImage to pick a row
     * icon; any other type gets the generic mail icon.
     */
    public static final String COM_ANDROID_FACEBOOK = "com.sec.android.app.sns3.facebook";
    public static final String COM_ANDROID_FACEBOOK_2 = "com.facebook.auth.login";
    public static final String COM_GOOGLE = "com.google";
    public static final String COM_ANDROID_EXCHANGE = "com.android.exchange";
    public static final String COM_ANDROID_EXCHANGE_ANDROID = "com.google.android.exchange";

    /**
     * Holds the application context, so the factory does not keep the service or activity that
     * created it alive.
     */
    private Context mContex;
    private int mAppWidgetId;

    private static final String ROW_NUMBER = "rownumber";
    private static final String TAG = "ListRemoteViewFactory";

    private Cursor mDataCursor;

    /**
     * Starts empty, so getCount reports 0 rather than failing if it is asked before onCreate loads
     * the list.
     */
    private ArrayList<Account>  managedAccounts = new ArrayList<Account>();


    //constructor
    public AccountListRemoteViewFactory(Context pContext, Intent intent) {
        // get application context
        mContex = pContext.getApplicationContext();
        mAppWidgetId = intent
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        managedAccounts = AlarmDbManager.getManagedAccount(mContex);

    }

    // this method is called when we call appWidgetManager.notifyAppWidgetViewDataChanged
    @Override
    public void onDataSetChanged() {
        // Runs after updateWidgets calls notifyAppWidgetViewDataChanged. The host calls it off the
        // main thread, so a synchronous database read here does not block the UI.
        managedAccounts = AlarmDbManager.getManagedAccount(mContex);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return managedAccounts.size();
    }

    // define how to show data inside a single view
    @Override
    public RemoteViews getViewAt(int position) {

        // The host asks for positions from 0 to getCount() - 1 of the list loaded by the latest
        // onCreate or onDataSetChanged.
        Account account = managedAccounts.get(position);

        RemoteViews rv = new RemoteViews(mContex.getPackageName(), R.layout.list_widget_item);

        // Example: type "com.google" gives ic_google, "com.android.exchange" gives ic_outlook, and
        // a type such as "com.example.imap" falls through to ic__mail.
        rv.setImageViewResource(R.id.widget_account_image, getAccountImage(account.type));
        rv.setTextViewText(R.id.widget_account_name, account.name);

        // Set up the fill-in Intents that are combined with the template
        // set up in the AppWidgetProvider class
        loadItemOnClickExtras(rv, account);


        return rv;
    }

    private void loadItemOnClickExtras(RemoteViews rv, Account account){

        Intent rowIntent = new Intent();
        rowIntent.putExtra(AccountListAppWidget.EXTRA_ACCOUNT_NAME, account.name);
        rowIntent.putExtra(AccountListAppWidget.EXTRA_ACCOUNT_TYPE, account.type);
        rowIntent.setAction(AccountListAppWidget.ACTION_OPEN_DETAIL);
        // The same intent goes on both the name and the image, so tapping either one opens the
        // detail screen for this account.
        rv.setOnClickFillInIntent(R.id.widget_account_name, rowIntent);
        rv.setOnClickFillInIntent(R.id.widget_account_image, rowIntent);




        Intent fetchIntent = new Intent();
        fetchIntent.putExtra(AccountListAppWidget.EXTRA_ACCOUNT_NAME, account.name);
        fetchIntent.putExtra(AccountListAppWidget.EXTRA_ACCOUNT_TYPE, account.type);
        fetchIntent.setAction(AccountListAppWidget.ACTION_FETCH_MAIL);
        // Only the fetch button carries the fetch action, which makes onReceive start a sync
        // instead of opening details.
        rv.setOnClickFillInIntent(R.id.fetch_mail, fetchIntent);


    }




    @Override
    public RemoteViews getLoadingView() {
        return null;  // Use the default loading view
    }

    // amount of different types of views that will be in your list view
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    // return if a stable id exists for each item in the list
    @Override
    public boolean hasStableIds() {
        // Without stable IDs, getItemId simply returns the row position, and the host does not use
        // it to match rows across data changes.
        return false;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }







    //------------------------------------------------------------------------------------------------------------------------
    //utility method


    private int getAccountImage(String accountType){


        // The first match wins. Both Exchange types map to one icon and both Facebook types to
        // another; anything unmatched gets the default mail drawable.
        if (accountType.equalsIgnoreCase(COM_ANDROID_EXCHANGE) || accountType.equalsIgnoreCase(COM_ANDROID_EXCHANGE_ANDROID)) {
            return R.drawable.ic_outlook;
        } else if (accountType.equalsIgnoreCase(COM_GOOGLE)) {
            return R.drawable.ic_google;
        } else if (accountType.equalsIgnoreCase(COM_ANDROID_FACEBOOK) || accountType.equalsIgnoreCase(COM_ANDROID_FACEBOOK_2)) {
            return R.drawable.ic_facebook;
        } else {
            return R.drawable.ic__mail;
        }

    }
}
