/*
 * Shows and saves the sync schedule of one account. onCreate builds the account from the intent
 * extras, opens that account's own preference file and either adds the settings fragment or finds
 * it again after a recreation. onPostCreate loads the stored times, days and services into the
 * fragment. onTimeSet keeps the four time fields in step with the times the fragment shows. save
 * writes the fields and the fragment's state back to the same file, then hands the fragment's
 * alarms to SaveAlarmTask. While the fragment reports changes, back asks before leaving.
 */
package it.prinodor.syncmail.activities;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.fragment.AlertDialogFragment;
import it.prinodor.syncmail.fragment.DetailSettingsFragmentSimple;
import it.prinodor.syncmail.interfaces.AlertDialogListener;
import it.prinodor.syncmail.interfaces.OnPickerSet;
import it.prinodor.syncmail.task.SaveAlarmTask;
import it.prinodor.syncmail.types.BundleParameters;
import it.prinodor.syncmail.types.DayOfWeek;

import java.util.HashMap;
import java.util.Map;

/**
 * The schedule of one account, named by the ACCOUNT_NAME and ACCOUNT_TYPE extras: it shows and
 * saves the settings that the account's card reads.
 */
public class DetailActivity extends AppCompatActivity implements OnPickerSet, AlertDialogListener {

    /**
     * Lets onCreate find the fragment again by tag when the activity is recreated.
     */
    private static final String FRAGMENT_TAG = "settings";
    /**
     * Passed to the dialog and checked again in onAlertDialogResponse, so answers from any other
     * dialog are ignored.
     */
    private static final int DIALOG_UNSAVED_CHANGES = 0;

    private Account account;
    private DetailSettingsFragmentSimple fragment;
    private SharedPreferences preferences;

    /**
     * Written only through onTimeSet and read only by save, which takes the times from these
     * fields rather than from the fragment.
     */
    private int startTimeHour;
    private int startTimeMinute;
    private int endTimeHour;
    private int endTimeMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = new Account(getIntent().getStringExtra(BundleParameters.ACCOUNT_NAME.getName()),
                getIntent().getStringExtra(BundleParameters.ACCOUNT_TYPE.getName()));
        preferences = getSharedPreferences("it.prinodor.syncmail." + account.name + account.type, Context.MODE_PRIVATE);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy; the tag lookup points the field at the restored one.
        if (savedInstanceState == null) {
            fragment = DetailSettingsFragmentSimple.newInstance(account.name, account.type);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        } else {
            fragment = (DetailSettingsFragmentSimple) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        }
    }

    /**
     * Runs once the fragment's views exist: they show the stored settings.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The same defaults as the account's card
        onTimeSet(preferences.getInt(MyApp.SHARED_PREF_START_TIME_HOUR, 8), preferences.getInt(MyApp.SHARED_PREF_START_TIME_MINUTE, 45), DetailSettingsFragmentSimple.PICKER_START);
        onTimeSet(preferences.getInt(MyApp.SHARED_PREF_END_TIME_HOUR, 18), preferences.getInt(MyApp.SHARED_PREF_END_TIME_MINUTE, 15), DetailSettingsFragmentSimple.PICKER_END);
        HashMap<DayOfWeek, Boolean> days = new HashMap<DayOfWeek, Boolean>();
        for (DayOfWeek day : DayOfWeek.values()) {
            // Saturday and Sunday default to off and every other day to on. The key is getDay() as
            // text; AlarmReceiver compares getDay() with Calendar.DAY_OF_WEEK, so Tuesday is
            // stored under "3".
            boolean weekday = day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY;
            days.put(day, preferences.getBoolean(Integer.toString(day.getDay()), weekday));
        }
        fragment.setToggleStatus(days);

        HashMap<String, Boolean> services = new HashMap<String, Boolean>();
        for (String service : MyApp.SERVICES_TYPES) {
            // Each entry of SERVICES_TYPES is its own key, and an unset service counts as enabled.
            services.put(service, preferences.getBoolean(service, true));
        }
        fragment.setServices(services);

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Saves both places at once: the preferences that the screens read, and the alarms built from
     * the fragment's layout, which do not depend on the preferences.
     */
    private void save() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MyApp.SHARED_PREF_START_TIME_HOUR, startTimeHour);
        editor.putInt(MyApp.SHARED_PREF_START_TIME_MINUTE, startTimeMinute);
        editor.putInt(MyApp.SHARED_PREF_END_TIME_HOUR, endTimeHour);
        editor.putInt(MyApp.SHARED_PREF_END_TIME_MINUTE, endTimeMinute);
        // These keys match the ones onPostCreate reads, so reopening the screen shows what was
        // saved.
        for (Map.Entry<DayOfWeek, Boolean> day : fragment.getTogglesStatus().entrySet()) {
            editor.putBoolean(Integer.toString(day.getKey().getDay()), day.getValue());
        }
        for (Map.Entry<String, Boolean> service : fragment.getServices().entrySet()) {
            editor.putBoolean(service.getKey(), service.getValue());
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a later read in this process already sees the new values.
        editor.apply();

        new SaveAlarmTask(this, account, fragment.generateAlarmsFromLayout()).execute();
        // Cleared after saving, so the next back press finishes without asking.
        fragment.setModified(false);
    }

    @Override
    public void onTimeSet(int hourOfDay, int minute, int requestCode) {
        if (requestCode == DetailSettingsFragmentSimple.PICKER_START) {
            startTimeHour = hourOfDay;
            startTimeMinute = minute;
            fragment.updateStartTime(hourOfDay, minute);
        } else if (requestCode == DetailSettingsFragmentSimple.PICKER_END) {
            endTimeHour = hourOfDay;
            endTimeMinute = minute;
            fragment.updateEndTime(hourOfDay, minute);
        }
    }

    @Override
    public void onBackPressed() {
        // With changes pending, the dialog decides and onAlertDialogResponse finishes the
        // activity. Without changes, back works as usual.
        if (fragment.isConfigurationModified()) {
            AlertDialogFragment.newInstance(this, DIALOG_UNSAVED_CHANGES).show(getFragmentManager(), "unsaved");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAlertDialogResponse(int requestCode, boolean response) {
        // OK leaves the screen without saving, Cancel stays on it
        if (requestCode == DIALOG_UNSAVED_CHANGES && response) {
            finish();
        }
    }
}
