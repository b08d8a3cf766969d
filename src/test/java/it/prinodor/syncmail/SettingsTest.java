/*
 * Robolectric test of the settings screen opened from the main menu. Its first entry turns debug
 * logging on and off, which the test checks by switching a schedule and reading the log. Its
 * second entry opens a credits dialog with an OK button.
 */
package it.prinodor.syncmail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import it.prinodor.syncmail.activities.MainActivity;
import it.prinodor.syncmail.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private static final String MAIL = "gmail-ls";
    private static final String CALENDAR = "com.android.calendar";

    @Test
    public void debugSettingTurnsTheLogOnAndOffAndCreditsShowTheirDialog() throws Exception {
        Device.addAccount("me@gmail.com", "com.google", MAIL, CALENDAR);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView preferences = settings.getListView();

        // The first entry turns debug logging on for the switch that follows.
        shadowOf(preferences).performItemClick(0);
        main.findViewById(R.id.toogle_switch_compat).performClick();
        settle();

        String text = debugLog();
        assertTrue(text.contains("SALVATAGGIO NUOVE IMPOSTAZIONI SYNC"));
        assertTrue(text.contains("Account = me@gmail.com, type = com.google"));
        // (?s) lets .* cross line ends; either verb is accepted because the clock is not set, so
        // the window may open or close.
        assertTrue(text.matches("(?s).*SYNC (STARTED|STOPPED): Account \\(name = me@gmail.com, accountType = com.google, authority = " + MAIL + "\\).*"));
        assertTrue(text.matches("(?s).*SYNC (STARTED|STOPPED): Account \\(name = me@gmail.com, accountType = com.google, authority = " + CALENDAR + "\\).*"));

        shadowOf(preferences).performItemClick(0);
        main.findViewById(R.id.toogle_switch_compat).performClick();
        settle();

        // The log is unchanged after the second click and another switch, so logging is off again.
        assertEquals(text, debugLog());

        shadowOf(preferences).performItemClick(1);
        // Runs the main looper's pending tasks so the dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog credits = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        assertEquals("OK", credits.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ArrayList<View> creditsText = new ArrayList<View>();
        credits.getWindow().getDecorView().findViewsWithText(creditsText, "Joda-Time", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view in the dialog carries the credit text checked.
        assertEquals(1, creditsText.size());
    }
}
