/*
 * Counts app launches in the private "apprater" preferences. Once there have been at least seven
 * launches and two days have passed since the first recorded launch, it shows a rate-the-app
 * dialog. app_launched keeps the counter and the first-launch time and passes its open editor to
 * showRateDialog. That dialog's "No thanks" button stores the opt-out flag, after which
 * app_launched returns at once on every later call.
 */
package it.prinodor.syncmail.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import it.prinodor.syncmail.R;

public class AppRater {
    private final static String APP_TITLE = "Mail Sync";// App Name
    private final static String APP_PNAME = "it.prinodor.syncmail";// Package Name

    private final static int DAYS_UNTIL_PROMPT = 2;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7;//Min number of launches


    private static Dialog dialog;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // After the user declines, nothing more is counted or stored.
        if (prefs.getBoolean("dontshowagain", false)) { return ; }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A missing key reads as 0, so 0 marks that no first launch has been recorded yet.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The delay is worked out in int arithmetic: 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms,
            // which is well inside int range, and it is then added to the long timestamp.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
            }
        }

        // apply writes the new counter and the first-launch date asynchronously. This runs on
        // every launch that was not opted out, whether or not the dialog was shown.
        editor.apply();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final AlertDialog.Builder reminderBuilder = new AlertDialog.Builder(mContext);
        reminderBuilder.setTitle("Rate " + APP_TITLE);


        reminderBuilder.setIcon(R.drawable.ic_launcher);


        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.fragment_dialog_reminder, null);

        reminderBuilder.setView(view);

        // The click listeners below capture this local dialog, so each button closes the dialog it
        // belongs to.
        final Dialog dialog = reminderBuilder.create();

        Button btnRate = (Button) view.findViewById(R.id.btn_rate);
        Button btnRemindMeLater = (Button) view.findViewById(R.id.btn_remind_later);
        Button btnNoThanks = (Button) view.findViewById(R.id.reminder_no_thanks);

        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store listing through the market: URI scheme. startActivity throws
                // ActivityNotFoundException if no installed app handles that URI.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                dialog.dismiss();
            }
        });

        btnRemindMeLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A caller may pass no editor. In that case declining only closes the dialog, and
                // the prompt can appear again on later launches.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    // commit writes synchronously, so the opt-out flag is on disk before the
                    // dialog closes.
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        reminderBuilder.setView(view);
        dialog.show();
    }
}
