/*
 * Under Robolectric, ContentResolver.addStatusChangeListener records each listener in OBSERVERS,
 * where tests count them. The reset empties that list together with the base shadow's state
 * between tests.
 */
package it.prinodor.syncmail;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's ContentResolver with the device's sync status listeners, which it leaves out.
 * Named in robolectric.properties.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    public static final List<SyncStatusObserver> OBSERVERS = new ArrayList<SyncStatusObserver>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        synchronized (OBSERVERS) {
            OBSERVERS.add(callback);
        }
        // The callback itself serves as the handle returned.
        return callback;
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        OBSERVERS.clear();
    }
}
