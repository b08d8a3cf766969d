package it.prinodor.syncmail;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import it.prinodor.syncmail.bean.MyApp;
import it.prinodor.syncmail.db.ConnectionManager;
import it.prinodor.syncmail.utils.ExternalStorage;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric, with what a device does on its own: it runs the AsyncTasks on threads
 * of their own, starts the services that the app asks for and moves the clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MyApp app;
    private final List<Thread> taskThreads = new ArrayList<Thread>();
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUpDevice() {
        app = (MyApp) RuntimeEnvironment.getApplication();
        // Robolectric keeps the sync adapters of the last test
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                synchronized (taskThreads) {
                    taskThreads.add(new Thread(task));
                }
            }
        });
    }

    @After
    public void tearDownDevice() throws Exception {
        endWaits();
        // The database is held in static fields, which outlive the test's application
        ConnectionManager.getInstance(app).closeConnection();
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis(zone.getOffset(System.currentTimeMillis())));
    }

    /**
     * Runs the app until nothing is left to do but the tasks that sleep (WaitAndApplyConfig's
     * window), starting each service that it asked for. The tasks run one at a time, as AsyncTask
     * runs them, but for those that sleep.
     */
    protected void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Thread thread : threads()) {
                if (thread.getState() == Thread.State.NEW) {
                    thread.start();
                }
                while (thread.isAlive() && !sleeping(thread)) {
                    thread.join(10);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            for (Thread thread : threads()) {
                busy |= thread.getState() == Thread.State.NEW;
            }
        }
    }

    /**
     * Ends the sleeping tasks' wait, as if its time had passed, then settles.
     */
    protected void endWaits() throws Exception {
        for (Thread thread : threads()) {
            thread.interrupt();
            thread.join();
        }
        settle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(service)) {
            Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<android.app.Service>) service, intent).create().startCommand(0, 1);
        }
    }

    private List<Thread> threads() {
        synchronized (taskThreads) {
            return new ArrayList<Thread>(taskThreads);
        }
    }

    private static boolean sleeping(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        return stack.length > 0 && stack[0].getClassName().equals(Thread.class.getName()) && stack[0].getMethodName().startsWith("sleep");
    }

    /**
     * Moves the local clock to the given time of today (the real day), by choosing the time zone.
     */
    protected static void setLocalTime(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offset = hour * 60 + minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        if (offset > 12 * 60) {
            offset -= 24 * 60;
        } else if (offset < -12 * 60) {
            offset += 24 * 60;
        }
        DateTimeZone local = DateTimeZone.forOffsetMillis(offset * 60000);
        DateTimeZone.setDefault(local);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + local.getID()));
    }

    protected static String debugLog() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), ExternalStorage.LOG_FILE_NAME);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> scheduledAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    protected static void assertAutoSync(boolean expected, Account account, String... authorities) {
        for (String authority : authorities) {
            assertEquals(account.name + " " + authority, expected, ContentResolver.getSyncAutomatically(account, authority));
        }
    }

    protected static void assertShown(boolean expected, View view) {
        assertEquals(expected, view.getVisibility() == View.VISIBLE);
    }
}
