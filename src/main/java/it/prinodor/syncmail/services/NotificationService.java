/*
 * Shows a notification telling the user that sync for an account was started or stopped. Each
 * intent carries the account name, the account type and a boolean action. onHandleIntent reads
 * them, and showNotification builds a notification that opens MainActivity when tapped. The
 * notification id comes from getNotificationId, which keeps one id per account in shared
 * preferences. A later notification for the same account therefore replaces the earlier one
 * instead of stacking beside it.
 */
package it.prinodor.syncmail.services;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import it.prinodor.syncmail.R;
import it.prinodor.syncmail.activities.MainActivity;
import it.prinodor.syncmail.types.BundleParameters;

/**
 * Servizio che si occupa di mostrare le notifiche all'utente
 */
public class NotificationService extends IntentService {

    private static final String SERVICE_NAME = "NotificationService";
    private static final String TAG = SERVICE_NAME;

    /**
     * Set in onCreate, which the service runs before any onHandleIntent call, so it is ready by
     * the time showNotification uses it.
     */
    private NotificationManager notificationManager;

    public NotificationService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        String accountName = aIntent.getStringExtra(BundleParameters.ACCOUNT_NAME.getName());
        String accountType = aIntent.getStringExtra(BundleParameters.ACCOUNT_TYPE.getName());
        // A missing action extra defaults to true, so such an intent is shown as a sync start,
        // with the start icon, title and action text.
        boolean action = aIntent.getBooleanExtra(BundleParameters.ACTION.getName(), true);

        showNotification(accountName, accountType, action);
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    private void showNotification(String aAccountName, String aAccountType, boolean aStartService) {

        Intent myIntent = new Intent(this, MainActivity.class);
        int pendingIntentId = 0;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to MainActivity; each call updates that PendingIntent rather than creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentId, myIntent, flags);

        int notificationType = R.drawable.ic_notify_alarm_on;

        if (!aStartService) {
            notificationType = R.drawable.ic_notify_alarm_off;
        }

        CharSequence title = aStartService ? getResources().getString(R.string.notification_title_start) : getResources().getString(R.string.notification_title_stop);
        CharSequence action = aStartService ? getResources().getString(R.string.notification_action_start) : getResources().getString(R.string.notification_action_stop);

        CharSequence text = aAccountName +" sync "+ action;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(notificationType)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Utilizzo lo stesso ID per notifiche dello stesso account utente
        final int notificationId = getNotificationId(new Account(aAccountName,aAccountType));

        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Metodo utilizzato per recuperare l'ID della notifica.
     * Genero un ID per notifica e lo salvo (associato all'account) nelle SharedPreferences.
     * Quando richiesto, viene recuperato il salvataggio.
     * ATTENZIONE, COSI' GLI ID SONO PERSISTENTI!!! A DIVERSA DAL PENDING INTENT SU ALARM MANAGER CHE DEVE ESSERE UNIVOCO !!!
     * @param account account corrente
     * @return il notificationId
     */
    private int getNotificationId(Account account){
        // The key is the account name and type joined with no separator, so the id is tied to that
        // exact pair.
        String preferenceKey = account.name + account.type;
        SharedPreferences appPrefs = getSharedPreferences("it.prinodor.syncmail", Context.MODE_PRIVATE);
        // -1 marks an account that has no stored id yet; on that first call a new id is generated
        // and saved.
        int idNotification = appPrefs.getInt(preferenceKey, -1);

        if (idNotification == -1) {
            // The cast keeps only the low 32 bits of the current time in milliseconds. The value
            // is stored with apply and reused for that account on every later call.
            idNotification = (int) System.currentTimeMillis();
            SharedPreferences.Editor sharePrefsEditor = appPrefs.edit();
            sharePrefsEditor.putInt(preferenceKey, idNotification);
            sharePrefsEditor.apply();
        }

        return idNotification;
    }
}
