/*
 * Wraps android.util.Log under the single tag "MailSync" and runs String.format only when
 * arguments are given. Error, warning and info calls reach Log. Every d and v overload, whatever
 * context type it takes, has an empty body, so those calls cost only the evaluation of their
 * arguments.
 */
package it.prinodor.syncmail.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.Log;

public class Logger {

    private static final String TAG = "MailSync";

    public static void e(String format, Object... args) {
        Log.e(TAG, getLogString(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, getLogString(format, args));
    }

    /**
     * Logs the throwable's stack trace under the tag with no message text.
     */
    public static void w(Throwable exc) {
        Log.w(TAG, exc);
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, getLogString(format, args));
    }

    /**
     * With no arguments the text is logged unchanged, so a literal '%' in a plain message is never
     * parsed. With arguments, a format that does not match them makes String.format throw
     * IllegalFormatException.
     */
    private static String getLogString(String format, Object... args) {
        if (args.length != 0) {
            return String.format(format, args);
        }
        return format;
    }

    // Debug and verbose output is disabled
    public static void d(String format, Object... args) {
    }

    public static void v(String format, Object... args) {
    }

    public static void d(Activity context, String format, Object... args) {
    }

    public static void d(final Fragment context, final String format, final Object... args) {
    }

    public static void d(android.support.v4.app.Fragment context, String format, Object... args) {
    }

    public static void d(Context context, String format, Object... args) {
    }

    public static void v(Context context, String format, Object... args) {
    }

    public static void v(android.support.v4.app.Fragment context, String format, Object... args) {
    }

    public static void v(Fragment context, String format, Object... args) {
    }

    public static void v(Activity context, String format, Object... args) {
    }
}
