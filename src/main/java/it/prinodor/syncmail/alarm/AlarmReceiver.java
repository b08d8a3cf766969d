package it.prinodor.syncmail.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.services.NotificationService;
import it.prinodor.syncmail.services.SyncService;
import it.prinodor.syncmail.types.BundleParameters;

import java.util.Calendar;

/**
 * Sets and cancels the weekly system alarms of the alarm table, and hands each one that fires to
 * SyncService, which turns the authority's automatic sync on or off, and to NotificationService.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    private static final String PREFERENCES = "it.prinodor.syncmail.alarm";
    private static final String LAST_REQUEST_CODE = "lastRequestCode";

    @Override
    public void onReceive(Context context, Intent intent) {
        // SyncService releases the wake lock with completeWakefulIntent once the sync is changed.
        Intent syncIntent = new Intent(context, SyncService.class);
        syncIntent.putExtras(intent);
        startWakefulService(context, syncIntent);

        // The notification reads the account and the action among the same extras
        Intent notificationIntent = new Intent(context, NotificationService.class);
        notificationIntent.putExtras(intent);
        context.startService(notificationIntent);
    }

    /**
     * Sets a weekly alarm at the next occurrence of the alarm's weekday, hour and minute.
     *
     * @return the request code of its PendingIntent, to be stored with the alarm; never 0, which
     * the tasks read as "no system alarm"
     */
    public static int setAlarm(Context context, Alarm alarm) {
        int requestCode = nextRequestCode(context);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(BundleParameters.ACCOUNT_NAME.getName(), alarm.getAccountName());
        intent.putExtra(BundleParameters.ACCOUNT_TYPE.getName(), alarm.getAccountType());
        intent.putExtra(BundleParameters.AUTHORITY.getName(), alarm.getAuthority());
        intent.putExtra(BundleParameters.ACTION.getName(), alarm.getAction());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar now = Calendar.getInstance();
        Calendar time = (Calendar) now.clone();
        int days = (alarm.getDayOfWeek().getDay() - now.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        time.add(Calendar.DAY_OF_MONTH, days);
        time.set(Calendar.HOUR_OF_DAY, alarm.getHourDay());
        time.set(Calendar.MINUTE, alarm.getMinuteDay());
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Today's time already past: the next one is a week away
        if (!time.after(now)) {
            time.add(Calendar.DAY_OF_MONTH, 7);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        return requestCode;
    }

    public static void cancelAlarm(Context context, Alarm alarm) {
        // A PendingIntent is matched on its request code and its intent's component, not on extras.
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.getPendingIntent(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Request codes count up from 1, so no two alarms share one.
     */
    private static synchronized int nextRequestCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int requestCode = preferences.getInt(LAST_REQUEST_CODE, 0) + 1;
        preferences.edit().putInt(LAST_REQUEST_CODE, requestCode).commit();
        return requestCode;
    }
}
