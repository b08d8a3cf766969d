/*
 * Replaces an account's sync schedule. It cancels and deletes the account's stored alarms,
 * registers and saves the new list, and can log the save to a file. It then applies the schedule
 * at once through SyncService.applyCurrentConfiguration. A null or empty list is replaced in the
 * constructor by a default schedule built for each syncable authority. The account is marked busy
 * in MyApp, and "taskFinished" broadcasts with STATUS true and then false bracket the work, here
 * with ACTION true. The widgets are refreshed at the end.
 */
package it.prinodor.syncmail.task;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import it.prinodor.syncmail.alarm.AlarmReceiver;
import it.prinodor.syncmail.bean.Alarm;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.services.SyncService;
import it.prinodor.syncmail.types.BundleParameters;
import it.prinodor.syncmail.types.DayOfWeek;
import it.prinodor.syncmail.utils.ExternalStorage;
import it.prinodor.syncmail.widget.AccountListAppWidget;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AsynkTask creato per salvare gli alarm venendo dal salvataggio
 * sul nuovo orario
 */
public class SaveAlarmTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "SaveAlarmTask";

    /**
     * Hour and minute of the weekend alarms in the default schedule, that is, 00:00.
     */
    public static final int MIDNIGHT_HOUR_DAY = 0;
    public static final int MIDNIGHT_MINUTE_DAY = 0;

    private static final DayOfWeek[] DEFAULT_ACTIVE_DAYS = new DayOfWeek[]{DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY};
    private static final DayOfWeek[] DEFAULT_DEACTIVE_DAYS = new DayOfWeek[]{DayOfWeek.SATURDAY, DayOfWeek.SUNDAY};

    private Context context = null;
    private ArrayList<Alarm> alarmsList = null;
    /**
     * Read from MyApp on the main thread in onPreExecute, then used in doInBackground to decide
     * whether to write the file log.
     */
    private boolean debug;
    private Account account;

    public SaveAlarmTask(Context aContex, Account aAccount, ArrayList<Alarm> alarms) {
        super();

        this.account = aAccount;
        // Default alarms are built here in the constructor, on the thread that creates the task,
        // not in doInBackground.
        this.alarmsList = (alarms == null || alarms.size() <= 0) ? generateDefaultAlarms(aAccount) : alarms;
        this.context = aContex;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        MyApp myApp = (MyApp) context.getApplicationContext();
        myApp.addAccount(account);
        debug = myApp.isDebugEnabled();


        Intent broadIntent = new Intent("it.prinodor.intents.taskFinished");
        broadIntent.putExtra(BundleParameters.ACCOUNT_NAME.getName(), account.name);
        broadIntent.putExtra(BundleParameters.ACCOUNT_TYPE.getName(), account.type);
        broadIntent.putExtra(BundleParameters.ACTION.getName(), true);
        broadIntent.putExtra(BundleParameters.STATUS.getName(), true);

        context.getApplicationContext().sendBroadcast(broadIntent);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // Recupero gli alarm preeliminari (bisognerebbe lavorare con una mappa)
        // Cancello gli alarm a SO se non sono di default
        ArrayList<Alarm> currentAlarms = AlarmDbManager.getAllAccountAlarms(context.getApplicationContext(), account);
        for (Alarm a : currentAlarms) {
            // Only alarms with a non-zero pending intent id are cancelled with the system; alarms
            // with id 0 are skipped.
            if (a.getPendingIntent() != 0) {
                AlarmReceiver.cancelAlarm(context.getApplicationContext(), a);
            }
        }

        // Cancello gli alarm precedenti
        AlarmDbManager.deleteAllAccountAlarm(context, account);

        // Una volta cancellati gli alarm imposto e salvo i nuovi alarm
        for (Alarm a : alarmsList) {
            // setAlarm returns the pending intent id, which is stored on the alarm before it is
            // inserted. The saved row then has a non-zero id, so a later save or delete will
            // cancel that system alarm.
            int pendingIntentId = AlarmReceiver.setAlarm(context.getApplicationContext(), a);
            a.setPendingIntent(pendingIntentId);
            // Rows must be in the database before applyCurrentConfiguration runs, because that
            // method reads the account's authorities, days and hours back from the database.
            long newId = AlarmDbManager.insertAlarm(a, context.getApplicationContext());
            // insertAlarm returns the new row id, which is copied back to the in-memory alarm.
            a.setIdAlarm(newId);
        }

        // In caso di debug lascio una traccia del salvataggio. Viene salvato in un file di log.
        if (debug) {
            String message = "******* SALVATAGGIO NUOVE IMPOSTAZIONI SYNC *******";

            Date date = new Date();
            // The format gives day-month-year with 24-hour time. The same prefix starts both lines
            // of the logged message.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String timeStamp = dateFormat.format(date) + ": ";
            message = "\n" + timeStamp + message;
            message += "\n" + timeStamp + "Account = " + account.name + ", type = " + account.type;

            ExternalStorage.logToFile(message);
        }

        // Applico la configurazione settata a livello di sync
        SyncService.applyCurrentConfiguration(context.getApplicationContext(), account);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        MyApp myApp = (MyApp) context.getApplicationContext();
        // Removing the account here, after doInBackground has returned, keeps it marked busy for
        // the whole save.
        myApp.removeAccount(account);

        Intent broadIntent = new Intent("it.prinodor.intents.taskFinished");
        broadIntent.putExtra(BundleParameters.ACCOUNT_NAME.getName(), account.name);
        broadIntent.putExtra(BundleParameters.ACCOUNT_TYPE.getName(), account.type);
        broadIntent.putExtra(BundleParameters.ACTION.getName(), true);
        broadIntent.putExtra(BundleParameters.STATUS.getName(), false);
        context.getApplicationContext().sendBroadcast(broadIntent);

        AccountListAppWidget.updateWidgets(context);
    }

    /**
     * For each syncable authority, builds an alarm with flag true at 8:45 and one with flag false
     * at 18:15 on each of the five weekdays. It also builds a 00:00 alarm with flag false on
     * Saturday and Sunday, whose active-day flag is false. That makes 12 alarms per authority, for
     * example 24 for two authorities, and an empty list if the account has no syncable authority.
     */
    private static ArrayList<Alarm> generateDefaultAlarms(Account account) {
        ArrayList<Alarm> result = new ArrayList<>();

        HashMap<String, Boolean> currentAccountSyncableStatusMap = SyncManager.getAccountSyncableStatus(account);
        Set<Map.Entry<String, Boolean>> entrys = currentAccountSyncableStatusMap.entrySet();
        Iterator<Map.Entry<String, Boolean>> iterator = entrys.iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Boolean> pairs = iterator.next();
            String authority = pairs.getKey();

            for (DayOfWeek dayOfWeek : DEFAULT_ACTIVE_DAYS) {
                Alarm startAlarm = new Alarm(account, authority, dayOfWeek, 8, 45, true);
                Alarm stopAlarm = new Alarm(account, authority, dayOfWeek, 18, 15, false);

                startAlarm.setActiveDay(true);
                stopAlarm.setActiveDay(true);

                startAlarm.setActive(true);
                stopAlarm.setActive(true);

                result.add(startAlarm);
                result.add(stopAlarm);
            }

            for (DayOfWeek dayOfWeek : DEFAULT_DEACTIVE_DAYS) {
                Alarm alarm = new Alarm(account, authority, dayOfWeek, MIDNIGHT_HOUR_DAY, MIDNIGHT_MINUTE_DAY, false);
                alarm.setActiveDay(false);
                alarm.setActive(true);
                result.add(alarm);
            }

            iterator.remove();
        }

        return result;
    }
}
