/*
 * Drives DetailActivity end to end through its views and dialogs. The first test seeds the
 * account's preference file, checks what the screen shows, and changes the times and days through
 * the pickers and toggles. It then saves and settles the tasks, checks the preferences, the alarm
 * rows and the system alarms, and finally the account's card on the main screen. The second test
 * covers back: with no changes it leaves at once, and with changes Cancel keeps the screen while
 * OK leaves it.
 */
package it.prinodor.syncmail;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.prinodor.syncmail.activities.DetailActivity;
import it.prinodor.syncmail.activities.MainActivity;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.types.BundleParameters;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailActivityTest extends AppTestCase {

    /**
     * Only these two authorities are registered for the account, so the contacts check box stays
     * hidden.
     */
    private static final String MAIL = "gmail-ls";
    private static final String CALENDAR = "com.android.calendar";

    /**
     * Account equality depends on name and type, so this value matches the accounts the app builds
     * from the intent extras.
     */
    private final Account account = new Account("me@gmail.com", "com.google");

    private DetailActivity open() {
        Intent intent = new Intent(app, DetailActivity.class);
        intent.putExtra(BundleParameters.ACCOUNT_NAME.getName(), account.name);
        intent.putExtra(BundleParameters.ACCOUNT_TYPE.getName(), account.type);
        // setup runs the lifecycle through resume, so onPostCreate has already filled the fragment
        // when this returns.
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static boolean checked(View view, int id) {
        return ((CompoundButton) view.findViewById(id)).isChecked();
    }

    /**
     * Opens the picker through its container and checks its title, then confirms the new time with
     * the positive button, which in turn calls the activity's onTimeSet.
     */
    private static void pick(DetailActivity activity, int container, String title, int hour, int minute) {
        activity.findViewById(container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(picker).getTitle().toString());
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAndSavesTheScheduleOfTheAccount() throws Exception {
        Device.addAccount(account.name, account.type, MAIL, CALENDAR);
        // Uses the same file name that DetailActivity builds, so these seeded values are the ones
        // it reads.
        SharedPreferences preferences = app.getSharedPreferences("it.prinodor.syncmail." + account.name + account.type, 0);
        // "3", "5" and "6" turn off Tuesday, Thursday and Friday. Monday and Wednesday stay on by
        // default, and Saturday and Sunday stay off by default.
        preferences.edit().putInt(MyApp.SHARED_PREF_START_TIME_HOUR, 7).putInt(MyApp.SHARED_PREF_START_TIME_MINUTE, 30)
                .putInt(MyApp.SHARED_PREF_END_TIME_HOUR, 19).putInt(MyApp.SHARED_PREF_END_TIME_MINUTE, 0)
                .putBoolean("3", false).putBoolean("5", false).putBoolean("6", false).commit();

        DetailActivity activity = open();
        View screen = activity.findViewById(android.R.id.content);

        assertEquals("07:30", text(screen, R.id.text_pick_start_time));
        assertEquals("19:00", text(screen, R.id.text_pick_end_time));
        assertTrue(checked(screen, R.id.monday_toggle) && checked(screen, R.id.wednesday_toggle));
        assertFalse(checked(screen, R.id.tuesday_toggle) || checked(screen, R.id.sunday_toggle));
        assertShown(true, activity.findViewById(R.id.checkbox_email));
        assertShown(true, activity.findViewById(R.id.checkbox_calendar));
        assertShown(false, activity.findViewById(R.id.checkbox_contacts));
        // Save starts disabled because nothing has changed yet.
        assertFalse(activity.findViewById(R.id.button_save).isEnabled());

        // 22:00 to 06:00 runs across midnight.
        pick(activity, R.id.container_start_picktime, "Sync starts at", 22, 0);
        pick(activity, R.id.container_end_picktime, "Sync stops at", 6, 0);
        // Clicking Tuesday, Thursday, Friday and Saturday turns them on, which leaves Monday to
        // Saturday on and Sunday off.
        for (int day : new int[]{R.id.tuesday_toggle, R.id.thursday_toggle, R.id.friday_toggle, R.id.saturday_toggle}) {
            activity.findViewById(day).performClick();
        }
        assertEquals("22:00", text(screen, R.id.text_pick_start_time));
        assertEquals("06:00", text(screen, R.id.text_pick_end_time));
        activity.findViewById(R.id.button_save).performClick();
        // Runs SaveAlarmTask's thread and the services it starts before the results are checked.
        settle();

        assertEquals(22, preferences.getInt(MyApp.SHARED_PREF_START_TIME_HOUR, -1));
        assertEquals(6, preferences.getInt(MyApp.SHARED_PREF_END_TIME_HOUR, -1));
        // Saturday, key "7", is now on; Sunday, key "1", is still off.
        assertTrue(preferences.getBoolean("7", false));
        assertFalse(preferences.getBoolean("1", true));
        // Per authority: a start and a stop on each of the six days, a midnight stop on Sunday
        assertEquals(26, AlarmDbManager.getAllAccountAlarms(app, account).size());
        // Each authority gets 13 alarms: 6 starts, 6 stops and Sunday's stop. MAIL and CALENDAR
        // together give 26, and each stored alarm has a system alarm of its own.
        assertEquals(26, scheduledAlarms().size());
        // Saved: back leaves at once
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh main screen reads the saved preferences; the only account's card is at position
        // 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = ((RecyclerView) main.findViewById(R.id.account_list)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Mon - Tue - Wed - Thu - Fri - Sat", text(card, R.id.pick_days));
        assertEquals("22:00 - 06:00", text(card, R.id.time_interval));
    }

    @Test
    public void backAsksBeforeDroppingUnsavedChanges() {
        Device.addAccount(account.name, account.type, MAIL);
        // Opened without changes, so back finishes without a dialog.
        DetailActivity unchanged = open();
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        DetailActivity activity = open();
        // One toggle is enough to mark the configuration modified.
        activity.findViewById(R.id.sunday_toggle).performClick();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
