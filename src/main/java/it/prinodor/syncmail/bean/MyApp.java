package it.prinodor.syncmail.bean;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import it.prinodor.syncmail.fragment.DetailSettingsFragmentSimple;
import it.prinodor.syncmail.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The application: the keys of each account's preference file ("it.prinodor.syncmail." + name +
 * type), the debug setting, and the accounts whose tasks are running. trackEvent is a stand-in for
 * the analytics service, which is not part of this project: it only logs the event.
 */
public class MyApp extends Application {

    public static final String SHARED_PREF_START_TIME_HOUR = "startTimeHour";
    public static final String SHARED_PREF_START_TIME_MINUTE = "startTimeMinute";
    public static final String SHARED_PREF_END_TIME_HOUR = "endTimeHour";
    public static final String SHARED_PREF_END_TIME_MINUTE = "endTimeMinute";

    public static final String[] SERVICES_TYPES = {DetailSettingsFragmentSimple.MAIL,
            DetailSettingsFragmentSimple.CALENDAR, DetailSettingsFragmentSimple.CONTACTS};

    // Key of the settings screen's check box (res/xml/preferences.xml)
    public static final String DEBUG_PREFERENCE = "debug";

    // Accounts whose save or delete task is running
    private final Set<Account> updatingAccounts = Collections.synchronizedSet(new HashSet<Account>());
    // Accounts inside their "sync now" window
    private final Set<Account> tempAccounts = Collections.synchronizedSet(new HashSet<Account>());

    public boolean isDebugEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DEBUG_PREFERENCE, false);
    }

    public void addAccount(Account account) {
        updatingAccounts.add(account);
    }

    public void removeAccount(Account account) {
        updatingAccounts.remove(account);
    }

    public boolean isAccountUpdating(Account account) {
        return updatingAccounts.contains(account);
    }

    public void addTempAccount(Account account) {
        tempAccounts.add(account);
    }

    public void removeTempAccount(Account account) {
        tempAccounts.remove(account);
    }

    public boolean isInTempAccount(Account account) {
        return tempAccounts.contains(account);
    }

    /**
     * Stand-in for the analytics call: the event is only written to the log.
     */
    public void trackEvent(Activity activity, String event, String label) {
        Logger.i("Event %s from %s, label %s", event, activity.getClass().getSimpleName(), label);
    }
}
