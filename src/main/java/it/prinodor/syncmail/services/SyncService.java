package it.prinodor.syncmail.services;

import android.accounts.Account;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.prinodor.syncmail.alarm.AlarmReceiver;
import it.prinodor.syncmail.bean.SyncManager;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.types.BundleParameters;
import it.prinodor.syncmail.types.DayOfWeek;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 *  Servizio che avvia o ferma la sincronizzazione di un'authority per un account
 */
public class SyncService extends IntentService {

    private static final String SERVICE_NAME = "SyncService";
    private static final String TAG = SERVICE_NAME;

    public SyncService() {
        super(SERVICE_NAME);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String accountName = intent.getStringExtra(BundleParameters.ACCOUNT_NAME.getName());
        String accountType = intent.getStringExtra(BundleParameters.ACCOUNT_TYPE.getName());
        String authority = intent.getStringExtra(BundleParameters.AUTHORITY.getName());
        // A missing ACTION extra defaults to true, which starts sync.
        boolean action = intent.getBooleanExtra(BundleParameters.ACTION.getName(),true);

        Log.d(TAG , "Richiesta servizio: " + "accountName = "+ accountName +", accountType = "+ accountType
                +", authority = "+ authority +", action = "+ action);

        Account account = new Account(accountName, accountType);

        if(action){
            SyncManager.startSync(getApplicationContext(), account, authority);
        }else{
            SyncManager.stopSync(getApplicationContext(), account, authority);
        }

        // Called only after the sync change is done, so the wakeful start from AlarmReceiver is
        // released when the work has ended.
        AlarmReceiver.completeWakefulIntent(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setIntentRedelivery(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Ogni volta che il service muore viene riavviato con gli intent non ancora completati
        // (START_REDELIVER_INTENT, come chiede setIntentRedelivery)
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Metodo utilizzato per applicare la configurazione (delle sincronizzazioni) corrente
     * @param context context corrente
     * @param account account da sincronizzare
     */
    public static void applyCurrentConfiguration(Context context, Account account) {

        // Joda time zone data must be initialised before DateTime.now() below.
        JodaTimeAndroid.init(context);

        DateTime now = DateTime.now();
        int year = now.getYear();
        int month = now.getMonthOfYear();
        int day = now.getDayOfMonth();

        // recupero la lista della gestite
        ArrayList<String> userDefinedAuthorities = AlarmDbManager.getAccountAuthorityList(context, account);

        // recupero la lista delle sincronizzabili
        ArrayList<String> syncedAuthorities = getSyncableAuthorities(account);

        // cancello dalle sincronizzabili quelle non gestite a db
        syncedAuthorities.removeAll(userDefinedAuthorities);

        // Alla prima esecuzione o in caso di cambio di account initialAuthorities è vuoto
        // (contiene le ID dei contenuti gestiti).
        // Ma potrebbero esserci contenuti già gestiti dal sistema.
        // Per ovviare a questo problema faccio lo stop di tutte le authority sincronizzabili e
        // non si prevede una gestione utente...
        for (String authority : syncedAuthorities) {
            SyncManager.stopSync(context, account, authority);
        }

        ArrayList<DayOfWeek> currentActiveDay = AlarmDbManager.getAccountDayList(context, account);
        GregorianCalendar calendar = new GregorianCalendar();
        //Ritorna 1 per domenica, 2 per lunedì, 3 per martedì, 4 per mercoledì, 5 per giovedì, 6 per venerdì e 7 per sabato.
        DayOfWeek currentDay = DayOfWeek.getName(calendar.get(GregorianCalendar.DAY_OF_WEEK));

        // A day missing from the db list counts as inactive. With an empty list every managed
        // authority is stopped.
        if (currentActiveDay.contains(currentDay)) {

            int startHour = AlarmDbManager.getAccountStartHour(context, account);
            int startMinute = AlarmDbManager.getAccountStartMinute(context, account);
            int endHour = AlarmDbManager.getAccountEndHour(context, account);
            int endMinute = AlarmDbManager.getAccountEndMinute(context, account);

            // Both ends use today's date, so only the stored clock times decide the window.
            DateTime starDateTime = new DateTime(year, month, day, startHour, startMinute);
            DateTime endDateTime = new DateTime(year, month, day, endHour, endMinute);

            boolean isInterval = false;

            // Equal start and end falls into the else branch. The zero-length interval contains
            // nothing, so sync counts as on all day.
            if (starDateTime.isBefore(endDateTime)) {
                // non attraversa la mezzanotte, es. 8:00-17:00
                Interval interval = new Interval(starDateTime, endDateTime);
                // Interval is half-open. For 8:00-17:00, 8:00 is inside and 17:00 is outside.
                isInterval = interval.contains(now);
            } else {
                // attraversa la mezzanotte, es. 22:00-6:00
                Interval interval = new Interval(endDateTime, starDateTime);
                // For 22:00-6:00 this tests 6:00-22:00 and negates it: 23:00 and 22:00 are inside,
                // 6:00 is outside.
                isInterval = !interval.contains(now);
            }

            // se l'ora rientra nella fascia lavorativa, allora start sync...altrimenti stop sync
            if (isInterval) {
                for (String authority : userDefinedAuthorities) {
                    SyncManager.startSync(context, account, authority);
                }
            } else {
                for (String authority : userDefinedAuthorities) {
                    SyncManager.stopSync(context, account, authority);
                }
            }

        } else {
            // Giorno non attivo: stop sync delle authority gestite
            for (String authority : userDefinedAuthorities) {
                SyncManager.stopSync(context, account, authority);
            }
        }
    }

    /**
     * Returns the syncable authorities as a new list, so callers such as the removeAll above can
     * change it freely.
     */
    public static ArrayList<String> getSyncableAuthorities(Account account){
        HashMap<String, Boolean> currentAccountSyncableStatusMap = SyncManager.getAccountSyncableStatus(account);

        Set<String> syncedAuthoritySet = currentAccountSyncableStatusMap.keySet();
        ArrayList<String> syncedAuthorityList = new ArrayList<String>();

        for (String authority : syncedAuthoritySet) {
            syncedAuthorityList.add(authority);
        }

        return syncedAuthorityList;
    }
}
