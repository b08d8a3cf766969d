/*
 * Robolectric tests of the two home-screen widgets: the account list shows one row per account
 * with a schedule, and the fetch-all button starts a service that turns auto-sync on for every
 * scheduled account. Both tests first give two accounts one authority each and save their
 * schedules through SaveAlarmTask.
 */
package it.prinodor.syncmail;

import android.accounts.Account;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import it.prinodor.syncmail.task.DeleteAlarmTask;
import it.prinodor.syncmail.task.SaveAlarmTask;
import it.prinodor.syncmail.widget.AccountListAppWidget;
import it.prinodor.syncmail.widget.AccountListWidgetService;
import it.prinodor.syncmail.widget.FetchAllWidget;
import it.prinodor.syncmail.widget.FetchAllWidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestCase {

    private static final String MAIL = "gmail-ls";
    private static final String CALENDAR = "com.android.calendar";

    private final Account google = new Account("me@gmail.com", "com.google");
    private final Account exchange = new Account("boss@corp.com", "com.android.exchange");

    private void scheduleBoth() throws Exception {
        Device.addAccount(google.name, google.type, MAIL);
        Device.addAccount(exchange.name, exchange.type, CALENDAR);
        // The third argument is null; the results are read only after settle().
        new SaveAlarmTask(app, google, null).execute();
        new SaveAlarmTask(app, exchange, null).execute();
        settle();
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void accountListShowsARowPerScheduledAccount() throws Exception {
        scheduleBoth();
        int widget = widgets().createWidget(AccountListAppWidget.class, R.layout.list_widget_layout);
        assertTrue(widgets().getViewFor(widget).findViewById(R.id.widget_list) != null);

        Intent intent = new Intent(app, AccountListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The factory is taken from the service as a widget host would take it, and onCreate then
        // loads its rows.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(AccountListWidgetService.class, intent).create().get().onGetViewFactory(intent);
        rows.onCreate();

        Map<String, Integer> images = new HashMap<String, Integer>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each RemoteViews row is inflated into a throwaway parent so its name and image can
            // be read.
            View row = rows.getViewAt(i).apply(app, new FrameLayout(app));
            ImageView image = (ImageView) row.findViewById(R.id.widget_account_image);
            images.put(((TextView) row.findViewById(R.id.widget_account_name)).getText().toString(), shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put(google.name, R.drawable.ic_google);
        expected.put(exchange.name, R.drawable.ic_outlook);
        // The map is keyed by account name, so the row order does not matter.
        assertEquals(expected, images);

        new DeleteAlarmTask(app, google).execute();
        settle();
        // After the first account's alarms are deleted, reloading leaves one row.
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
    }

    @Test
    public void fetchAllRequestsASyncForEachScheduledAccount() throws Exception {
        // 20:00 is outside the default window, so saving the schedules leaves auto-sync off.
        setLocalTime(20, 0);
        scheduleBoth();
        assertAutoSync(false, google, MAIL);
        assertAutoSync(false, exchange, CALENDAR);
        int widget = widgets().createWidget(FetchAllWidget.class, R.layout.fetch_widget_layout);

        // The click starts the service; that intent is taken back and fed to onStartCommand by
        // hand.
        widgets().getViewFor(widget).findViewById(R.id.btn_sync_all_account).performClick();
        FetchAllWidgetService service = Robolectric.buildService(FetchAllWidgetService.class).create().get();
        // Its work handed to the tasks, the service ends and is not started again
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        settle();

        assertAutoSync(true, google, MAIL);
        assertAutoSync(true, exchange, CALENDAR);
        // Both accounts are in the temporary window opened by the fetch.
        assertTrue(app.isInTempAccount(google) && app.isInTempAccount(exchange));
        // One toast per account.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
