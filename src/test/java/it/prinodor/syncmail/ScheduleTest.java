/*
 * Robolectric tests of per-account sync scheduling. Switching a card's schedule on stores and
 * registers alarms, and switching it off removes them. Fired alarms start and stop auto-sync, with
 * a notification and debug log lines, and applying the stored alarms turns each authority's
 * auto-sync on or off by the current time. Alarms are also checked as weekly repeating triggers
 * set for their next occurrence. Tests place the clock with setLocalTime first, then read back
 * both the alarm table through AlarmDbManager and the alarms held by the shadowed AlarmManager.
 */
package it.prinodor.syncmail;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import it.prinodor.syncmail.activities.MainActivity;
import it.prinodor.syncmail.alarm.AlarmReceiver;
import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.services.SyncService;
import it.prinodor.syncmail.types.BundleParameters;
import it.prinodor.syncmail.types.DayOfWeek;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends AppTestCase {

    private static final String MAIL = "com.example.email.provider";
    private static final String CALENDAR = "com.android.calendar";
    private static final String CONTACTS = "com.android.contacts";

    // The quote must survive the alarm table's queries
    private final Account account = new Account("o'neil@example.com", "com.example");

    @Test
    public void cardSwitchSchedulesTheAccountAndUndoesIt() throws Exception {
        // An authority of no mail, calendar or contacts gets no alarm
        Device.addAccount(account.name, account.type, MAIL, CALENDAR, CONTACTS, "com.example.notes");
        setLocalTime(12, 0);
        // These are Calendar day constants; the default window covers Monday to Friday, so the
        // expected auto-sync state depends on the day the test runs.
        boolean weekday = today() != Calendar.SATURDAY && today() != Calendar.SUNDAY;
        // This is the account list; the findViewById calls below search inside it, so the ids
        // found belong to its only card.
        View card = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.account_list);

        card.findViewById(R.id.toogle_switch_compat).performClick();
        settle();

        List<Alarm> alarms = AlarmDbManager.getAllAccountAlarms(app, account);
        // 36 is 12 alarms for each of the three matching authorities.
        assertEquals(36, alarms.size());
        assertEquals(36, scheduledAlarms().size());
        Set<Integer> codes = new HashSet<Integer>();
        for (Alarm alarm : alarms) {
            assertTrue(alarm.getPendingIntent() != 0);
            codes.add(alarm.getPendingIntent());
        }
        // Every pending-intent code is nonzero and no two alarms share one.
        assertEquals(36, codes.size());
        Alarm first = alarms.get(0);
        // Reading the first alarm back by its id returns the same code.
        assertEquals(first.getPendingIntent(), AlarmDbManager.getAlarm((int) first.getIdAlarm(), app).getPendingIntent());
        // 12:00 is inside the default window, on Monday to Friday only
        assertAutoSync(weekday, account, MAIL, CALENDAR, CONTACTS);
        assertShown(true, card.findViewById(R.id.sync_control_group));
        assertShown(false, card.findViewById(R.id.updating_group));

        card.findViewById(R.id.toogle_switch_compat).performClick();
        settle();

        assertEquals(0, AlarmDbManager.getAllAlarms(app).size());
        assertEquals(0, scheduledAlarms().size());
        // Switching off leaves auto-sync on for all three authorities, whatever the day.
        assertAutoSync(true, account, MAIL, CALENDAR, CONTACTS);
        assertShown(true, card.findViewById(R.id.sync_control_group));
    }

    @Test
    public void firedAlarmsTurnSyncOnAndOffAndNotify() throws Exception {
        Device.addAccount(account.name, account.type, MAIL);
        // The debug preference makes the service write the log lines checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(MyApp.DEBUG_PREFERENCE, true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.toogle_switch_compat).performClick();
        settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A stop alarm is fired first, so the start fired next shows a change in auto-sync.
        fire(false);
        assertAutoSync(false, account, MAIL);
        assertEquals(app.getString(R.string.notification_title_stop), title(shadowOf(notifications).getAllNotifications().get(0)));
        assertTrue(debugLog().endsWith("SYNC STOPPED: Account (name = o'neil@example.com, accountType = com.example, authority = " + MAIL + ")"));

        fire(true);
        assertAutoSync(true, account, MAIL);
        // Still one notification: the start notice took the place of the stop notice, as the title
        // check shows.
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_title_start), title(notification));
        assertEquals(R.drawable.ic_notify_alarm_on, notification.icon);
        assertTrue(debugLog().endsWith("SYNC STARTED: Account (name = o'neil@example.com, accountType = com.example, authority = " + MAIL + ")"));

        // Restarted after its process dies, the service is handed its pending intents again
        Intent start = new Intent(app, SyncService.class).putExtra(BundleParameters.ACCOUNT_NAME.getName(), account.name)
                .putExtra(BundleParameters.ACCOUNT_TYPE.getName(), account.type).putExtra(BundleParameters.AUTHORITY.getName(), MAIL);
        assertEquals(Service.START_REDELIVER_INTENT, Robolectric.buildService(SyncService.class).create().get().onStartCommand(start, 0, 1));
    }

    private void fire(boolean action) throws Exception {
        for (ScheduledAlarm alarm : scheduledAlarms()) {
            // The default is the opposite of the wanted action, so an intent without the extra
            // never matches.
            if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra(BundleParameters.ACTION.getName(), !action) == action) {
                // Only the first matching alarm is sent; send() delivers its intent as the alarm
                // would when it goes off.
                alarm.operation.send(); 
                settle();
                return;
            }
        }
        // Reached only when no scheduled alarm carries the requested action.
        throw new AssertionError("no alarm with action " + action);
    }

    private static String title(Notification notification) {
        // Reads the title that the notification stores in its extras.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void syncFollowsTheWindowOfToday() {
        Device.addAccount(account.name, account.type, MAIL, CALENDAR);
        setLocalTime(12, 0);

        // 12:00 lies inside 08:45 to 18:15, so the mail authority syncs.
        schedule(8, 45, 18, 15, true);
        assertAutoSync(true, account, MAIL);
        // The authority that has no alarm is stopped
        assertAutoSync(false, account, CALENDAR);

        schedule(13, 0, 18, 0, true);
        // 12:00 comes before the 13:00 start.
        assertAutoSync(false, account, MAIL);

        schedule(22, 0, 6, 0, true);
        // A window from 22:00 to 06:00 crosses midnight: it is closed at 12:00 and open at 23:30
        // once the schedule is applied again.
        assertAutoSync(false, account, MAIL);
        setLocalTime(23, 30);
        schedule(22, 0, 6, 0, true);
        assertAutoSync(true, account, MAIL);

        // Today not chosen: stopped all day
        schedule(22, 0, 6, 0, false);
        assertAutoSync(false, account, MAIL);
    }

    @Test
    public void windowRunsFromTheEarliestStartToTheEarliestStop() {
        Device.addAccount(account.name, account.type, MAIL);
        for (DayOfWeek day : DayOfWeek.values()) {
            boolean monday = day == DayOfWeek.MONDAY;
            // Monday gets 11:50 to 17:30 and every other day 12:10 to 18:05, so both the earliest
            // start and the earliest stop are Monday's.
            AlarmDbManager.insertAlarm(new Alarm(account, MAIL, day, monday ? 11 : 12, monday ? 50 : 10, true), app);
            AlarmDbManager.insertAlarm(new Alarm(account, MAIL, day, monday ? 17 : 18, monday ? 30 : 5, false), app);
        }

        setLocalTime(11, 30);
        SyncService.applyCurrentConfiguration(app, account);
        // 11:30 comes before the earliest start, 11:50, so sync stays off on any day.
        assertAutoSync(false, account, MAIL);
        setLocalTime(17, 15);
        SyncService.applyCurrentConfiguration(app, account);
        // 17:15 is after every start and before the earliest stop, 17:30, so sync is on on any
        // day.
        assertAutoSync(true, account, MAIL);

        assertEquals(50, AlarmDbManager.getAccountStartMinute(app, account, MAIL));
        // The minutes come from Monday's alarms: 11:50 gives 50 and 17:30 gives 30.
        assertEquals(30, AlarmDbManager.getAccountEndMinute(app, account, MAIL));
        // A disabled alarm counts for neither the start hour nor its minute
        Alarm disabled = new Alarm(account, CALENDAR, DayOfWeek.MONDAY, 10, 5, true);
        disabled.setActive(false);
        AlarmDbManager.insertAlarm(disabled, app);
        AlarmDbManager.insertAlarm(new Alarm(account, CALENDAR, DayOfWeek.TUESDAY, 11, 50, true), app);
        // With the disabled 10:05 alarm left out, the earliest start is Tuesday's 11:50, giving 50
        // rather than 5.
        assertEquals(50, AlarmDbManager.getAccountStartMinute(app, account, CALENDAR));
    }

    /**
     * Stores a start and a stop alarm for today, or only today's midnight stop when today is not
     * chosen, with a window on another day, then applies the schedule.
     */
    private void schedule(int startHour, int startMinute, int endHour, int endMinute, boolean todayChosen) {
        // Clears every stored alarm, of any account, so each call starts from the given window
        // alone.
        AlarmDbManager.deleteAllAlarm(app);
        DayOfWeek day = DayOfWeek.getName(today());
        // This is the Calendar day after today, wrapping 7, Saturday, to 1, Sunday: 7 % 7 + 1 is
        // 1, and 2 % 7 + 1 is 3.
        DayOfWeek otherDay = DayOfWeek.getName(today() % 7 + 1);
        List<Alarm> alarms = new ArrayList<Alarm>();
        alarms.add(new Alarm(account, MAIL, todayChosen ? day : otherDay, startHour, startMinute, true));
        alarms.add(new Alarm(account, MAIL, todayChosen ? day : otherDay, endHour, endMinute, false));
        // The midnight stop goes on whichever day lacks the window and is marked with
        // setActiveDay(false).
        Alarm midnight = new Alarm(account, MAIL, todayChosen ? otherDay : day, 0, 0, false);
        midnight.setActiveDay(false);
        alarms.add(midnight);
        for (Alarm alarm : alarms) {
            AlarmDbManager.insertAlarm(alarm, app);
        }
        SyncService.applyCurrentConfiguration(app, account);
    }

    @Test
    public void alarmsAreSetForTheNextOccurrenceEveryWeek() {
        setLocalTime(12, 0);
        DayOfWeek today = DayOfWeek.getName(today());
        // This is the Calendar day before today. For Monday, 2, (2 + 5) % 7 + 1 is 1, Sunday; for
        // Sunday, 1, (1 + 5) % 7 + 1 is 7, Saturday.
        DayOfWeek yesterday = DayOfWeek.getName((today() + 5) % 7 + 1);

        int laterToday = AlarmReceiver.setAlarm(app, new Alarm(account, MAIL, today, 18, 15, false));
        int earlierToday = AlarmReceiver.setAlarm(app, new Alarm(account, MAIL, today, 8, 45, true));
        int yesterdayCode = AlarmReceiver.setAlarm(app, new Alarm(account, MAIL, yesterday, 8, 45, true));

        assertTrue(laterToday != 0 && earlierToday != 0 && yesterdayCode != 0);
        assertEquals(3, new HashSet<Integer>(Arrays.asList(laterToday, earlierToday, yesterdayCode)).size());
        // At 12:00 the 18:15 alarm is still ahead today, today's 08:45 has passed and moves to
        // next week, and yesterday's 08:45 falls six days on.
        assertEquals(triggers(at(0, 18, 15), at(7, 8, 45), at(6, 8, 45)), triggers());
        for (ScheduledAlarm alarm : scheduledAlarms()) {
            // Each alarm repeats weekly: 7 * 24 * 3600 * 1000 is 604,800,000 ms.
            assertEquals(7 * 24 * 3600 * 1000L, alarm.interval);
        }

        // The alarm passed here has another day and time, so only its code ties it to the 08:45
        // alarm that is removed.
        AlarmReceiver.cancelAlarm(app, alarmWithCode(earlierToday));
        assertEquals(triggers(at(0, 18, 15), at(6, 8, 45)), triggers());
    }

    /**
     * Sets make the comparison ignore the order in which the alarms were scheduled.
     */
    private Set<Long> triggers(Long... times) {
        return new HashSet<Long>(Arrays.asList(times));
    }

    private Set<Long> triggers() {
        Set<Long> times = new HashSet<Long>();
        for (ScheduledAlarm alarm : scheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        return times;
    }

    private Alarm alarmWithCode(int code) {
        Alarm alarm = new Alarm(account, MAIL, DayOfWeek.MONDAY, 0, 0, true);
        alarm.setPendingIntent(code);
        return alarm;
    }

    private static long at(int daysFromToday, int hour, int minute) {
        // Starts from the current time and keeps only day, hour and minute, zeroing seconds and
        // milliseconds so the value can equal a scheduled trigger.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, daysFromToday);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
