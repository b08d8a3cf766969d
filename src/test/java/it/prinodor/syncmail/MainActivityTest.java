/*
 * Robolectric tests of the main screen, driven through its views: one card per device account with
 * the days, hours and side-bar colour of its schedule, a placeholder card when there are no
 * accounts, the edit and sync-now buttons, dropping the alarms of removed accounts, and the rate
 * and help dialogs shown on set launches. Each test puts its accounts on the shadowed device
 * through Device before launching the activity. A card with no saved settings shows the default
 * window, 08:45 to 18:15 from Monday to Friday.
 */
package it.prinodor.syncmail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.prinodor.syncmail.activities.DetailActivity;
import it.prinodor.syncmail.activities.MainActivity;
import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.db.AlarmDbManager;
import it.prinodor.syncmail.types.BundleParameters;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    private static final String MAIL = "gmail-ls";
    private static final String CALENDAR = "com.android.calendar";

    private final Account google = new Account("me@gmail.com", "com.google");
    private final Account exchange = new Account("boss@corp.com", "com.android.exchange");

    /**
     * setup() takes the activity through create, start and resume, so its list and dialogs are in
     * place when this returns.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View card(MainActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.account_list);
        // Works only for positions the list has laid out; a position with no view holder gives a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void showsACardPerAccount() {
        Device.addAccount(google.name, google.type, MAIL);
        Device.addAccount(exchange.name, exchange.type, CALENDAR);
        // The preferences file is named from the package followed by the account name and type run
        // together. The expected days show that key 7, Calendar.SATURDAY, turns Saturday on and
        // key 2, Calendar.MONDAY, turns Monday off; the start moves to 07:05 while the end keeps
        // 18:15.
        app.getSharedPreferences("it.prinodor.syncmail." + google.name + google.type, 0).edit()
                .putInt(MyApp.SHARED_PREF_START_TIME_HOUR, 7).putInt(MyApp.SHARED_PREF_START_TIME_MINUTE, 5)
                .putBoolean("7", true).putBoolean("2", false).commit();

        MainActivity activity = launch();

        assertCard(card(activity, 0), google, "Google account", "Tue - Wed - Thu - Fri - Sat", "07:05 - 18:15", R.drawable.leftbar_blue_background);
        // The second account has no saved preferences, so its card shows the default days and
        // hours.
        assertCard(card(activity, 1), exchange, "Exchange account", "Mon - Tue - Wed - Thu - Fri", "08:45 - 18:15", R.drawable.leftbar_yellow_background);
        assertShown(false, activity.findViewById(R.id.no_account_card));
    }

    private static void assertCard(View card, Account account, String type, String days, String hours, int sideBar) {
        assertEquals(account.name, text(card, R.id.account_email));
        assertEquals(type, text(card, R.id.account_type));
        assertEquals(days, text(card, R.id.pick_days));
        assertEquals(hours, text(card, R.id.time_interval));
        assertEquals(sideBar, shadowOf(card.findViewById(R.id.left_bar).getBackground()).getCreatedFromResId());
    }

    @Test
    public void showsTheNoAccountCardWithoutAccounts() {
        MainActivity activity = launch();

        assertShown(true, activity.findViewById(R.id.no_account_card));
        assertShown(false, activity.findViewById(R.id.account_list));
        activity.findViewById(R.id.card_view_phone_settings).performClick();
        // The placeholder's settings card opens the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void editOpensTheScheduleOfTheCardsAccount() throws Exception {
        Device.addAccount(google.name, google.type, MAIL);
        Device.addAccount(exchange.name, exchange.type, CALENDAR);

        // The click is on the second card, so the intent must carry that card's account and not
        // the first one's.
        card(launch(), 1).findViewById(R.id.button_edit_settings).performClick();
        settle();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(exchange.name, intent.getStringExtra(BundleParameters.ACCOUNT_NAME.getName()));
        assertEquals(exchange.type, intent.getStringExtra(BundleParameters.ACCOUNT_TYPE.getName()));
    }

    @Test
    public void syncNowOpensAWindowThatTheScheduleClosesLater() throws Exception {
        Device.addAccount(google.name, google.type, MAIL, CALENDAR);
        // 20:00 is past the default window, so switching the schedule on turns auto-sync off for
        // both authorities.
        setLocalTime(20, 0);
        MainActivity activity = launch();
        card(activity, 0).findViewById(R.id.toogle_switch_compat).performClick();
        settle();
        assertAutoSync(false, google, MAIL, CALENDAR);

        card(activity, 0).findViewById(R.id.button_sync_now).performClick();
        settle();

        assertAutoSync(true, google, MAIL, CALENDAR);
        assertTrue(app.isInTempAccount(google));
        // One status listener is expected while the temporary window is open.
        assertEquals(1, SyncStatusShadow.OBSERVERS.size());
        assertEquals("Sync active for 3 minutes", ShadowToast.getTextOfLatestToast());

        card(activity, 0).findViewById(R.id.button_sync_now).performClick();
        settle();

        assertEquals("Sync is already active", ShadowToast.getTextOfLatestToast());
        // Two toasts in all: the second click only reports that the window is already open.
        assertEquals(2, ShadowToast.shownToastCount());

        // WaitAndApplyConfig's three minutes pass
        endWaits();

        assertAutoSync(false, google, MAIL, CALENDAR);
        assertFalse(app.isInTempAccount(google));
    }

    @Test
    public void launchDropsTheAlarmsOfAccountsRemovedFromTheDevice() throws Exception {
        Device.addAccount(google.name, google.type, MAIL);
        Device.addAccount(exchange.name, exchange.type, CALENDAR);
        MainActivity activity = launch();
        card(activity, 0).findViewById(R.id.toogle_switch_compat).performClick();
        card(activity, 1).findViewById(R.id.toogle_switch_compat).performClick();
        settle();
        // 24 alarms is 12 for each of the two accounts, each with one authority.
        assertEquals(24, scheduledAlarms().size());

        AccountManager.get(app).removeAccountExplicitly(exchange);
        // A fresh launch is enough: the counts show the removed account's stored and scheduled
        // alarms gone, while the other account's 12 remain.
        launch();

        assertTrue(AlarmDbManager.getAllAccountAlarms(app, exchange).isEmpty());
        assertEquals(12, AlarmDbManager.getAllAccountAlarms(app, google).size());
        assertEquals(12, scheduledAlarms().size());
    }

    @Test
    public void rateDialogComesOnTheSeventhLaunchTwoDaysAfterTheFirst() {
        // Five launches are stored, with a first launch three days back. 3 * 24 * 3600 * 1000L is
        // 259,200,000 ms, and the long factor makes the last multiplication a long one.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 5)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L).commit();

        launch();
        // This launch makes the sixth, one short of the seventh that brings the dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.btn_rate).isShown());
    }

    @Test
    public void helpOverlayComesOnTheFirstLaunchOnly() {
        launch();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        // Tapping the overlay's menu area dismisses it.
        overlay.findViewById(R.id.rl_chooseone_menu_main).performClick();
        assertFalse(overlay.isShowing());

        launch();
        // Still one dialog shown in all, so the second launch added no overlay.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
