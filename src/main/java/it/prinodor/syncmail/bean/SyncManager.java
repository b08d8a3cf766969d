/*
 * Reads and changes Android sync settings for device accounts through AccountManager and
 * ContentResolver. It lists the accounts, maps sync adapter authorities to flags (either adapters
 * of a matching account type whose authority contains given substrings, or every adapter with its
 * running state), and switches automatic sync on or off. The start and stop calls write a
 * timestamped line through ExternalStorage.logToFile when the MyApp application reports debug
 * enabled. All methods are static and keep no state between calls.
 */
package it.prinodor.syncmail.bean;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;

import it.prinodor.syncmail.utils.ExternalStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class SyncManager {

    private static final String TAG = "SyncManager";
    /**
     * These are substrings matched with String.contains, which is case-sensitive, so an authority
     * such as "com.android.calendar" matches "calendar".
     */
    private static final String TARGET_AUTHORITY_TYPES[] = {"email", "mail", "gmail", "calendar", "contacts"};

    /**
     * The accounts are copied into a new ArrayList, so callers can add or remove entries without
     * touching AccountManager's array.
     */
    public static ArrayList<Account> getAccountList(Context ctx) {
        Account[] accounts = AccountManager.get(ctx.getApplicationContext()).getAccounts();
        ArrayList<Account> accountList = new ArrayList<Account>(Arrays.asList(accounts));

        return accountList;
    }

    /**
     * The map is a set of authorities: each key maps to true, and adapters that don't match are
     * left out rather than stored as false. An adapter counts when its account type equals
     * account.type ignoring case and its authority contains a target. An account with no matching
     * adapter gives an empty map.
     */
    public static HashMap<String, Boolean> getAccountSyncableStatus(Account account) {
        HashMap<String, Boolean> mAccountTypeSyncConfig = new HashMap<String, Boolean>();
        SyncAdapterType adapterTypes[] = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType syncAdpater : adapterTypes) {
            if (syncAdpater.accountType.equalsIgnoreCase(account.type)) {
                boolean supported = false;
                for (String target : TARGET_AUTHORITY_TYPES) {
                    // One matching substring is enough, so the loop stops at the first hit.
                    if (syncAdpater.authority.contains(target)) {
                        supported = true;
                        break;
                    }
                }
                if (supported) {
                    mAccountTypeSyncConfig.put(syncAdpater.authority, true);
                }
            }
        }
        return mAccountTypeSyncConfig;
    }

    /**
     * Same matching as the one-argument version, but with caller-supplied substrings, so an empty
     * array always yields an empty map.
     */
    public static HashMap<String, Boolean> getAccountSyncableStatus(Account account, String[] types) {
        HashMap<String, Boolean> mAccountTypeSyncConfig = new HashMap<String, Boolean>();
        SyncAdapterType adapterTypes[] = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType syncAdpater : adapterTypes) {
            if (syncAdpater.accountType.equalsIgnoreCase(account.type)) {
                boolean supported = false;
                for (String target : types) {
                    if (syncAdpater.authority.contains(target)) {
                        supported = true;
                        break;
                    }
                }
                if (supported) {
                    mAccountTypeSyncConfig.put(syncAdpater.authority, true);
                }
            }
        }
        return mAccountTypeSyncConfig;
    }

    public static HashMap<String, Boolean> getAccountSyncStatus(Account account) {
        HashMap<String, Boolean> mAccountTypeSyncConfig = new HashMap<String, Boolean>();
        SyncAdapterType adapterTypes[] = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType syncAdpater : adapterTypes) {
            // There is no account-type filter here, so every registered authority is entered with
            // whether a sync for this account is running right now, not whether it is enabled.
            boolean syncStatus = ContentResolver.isSyncActive(account, syncAdpater.authority);
            mAccountTypeSyncConfig.put(syncAdpater.authority, syncStatus);
        }
        return mAccountTypeSyncConfig;
    }

    public static void stopSync(Context ctx, Account account, String authority) {
        // The application object must be MyApp, or this cast throws ClassCastException before the
        // sync flag is changed.
        MyApp app = (MyApp) ctx.getApplicationContext();
        boolean isDebugEnabled = app.isDebugEnabled();
        // This only clears the automatic-sync flag for the account and authority; no cancel
        // request is made here.
        ContentResolver.setSyncAutomatically(account, authority, false);

        if (isDebugEnabled) {
            Date mDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            // The pattern gives day-month-year and 24-hour time, followed by ": " to separate it
            // from the message.
            String timeStamp = dateFormat.format(mDate) + ": ";
            // The leading newline puts each entry on its own line in the log file.
            String msg = "\n" + timeStamp + "SYNC STOPPED: Account (name = " + account.name + ", accountType = " + account.type + ", authority = " + authority + ")";
            ExternalStorage.logToFile(msg);
        }
    }

    public static void startSync(Context ctx, Account account, String authority) {
        MyApp app = (MyApp) ctx.getApplicationContext();
        boolean isDebugEnabled = app.isDebugEnabled();
        // This sets the automatic-sync flag only; no immediate sync is requested here.
        ContentResolver.setSyncAutomatically(account, authority, true);

        if (isDebugEnabled) {
            Date mDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String timeStamp = dateFormat.format(mDate) + ": ";
            String msg = "\n" + timeStamp + "SYNC STARTED: Account (name = " + account.name + ", accountType = " + account.type + ", authority = " + authority + ")";
            ExternalStorage.logToFile(msg);
        }
    }

}
