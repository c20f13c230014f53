/*
 * Thin wrappers over android.util.Log at each level, plus a Toast shown only in debug builds, all
 * keyed by a tag the caller gives.
 */
package com.gartavio.core.helper;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * android.util.Log wrappers. DEBUG() stands for a debug build: it is on when the Java system
 * property lovely.debug is "true".
 */
public class LogHelper {
    private static final String DEBUG_PROPERTY = "lovely.debug";

    public static boolean DEBUG() {
        // Boolean.getBoolean reads the system property and ignores case; an absent property or any
        // other value gives false, so without it no test toasts show.
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }

    public static void writeLog(String tag, String msg) {
        // String.valueOf turns a null message into "null", so Log is never handed null.
        Log.v(tag, String.valueOf(msg));
    }

    public static void writeLogDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void writeLogInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void writeLogWarn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void writeLogError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * A test message as a short Toast, in debug builds only.
     */
    public static void showTest(Context context, String msg) {
        if (!DEBUG() || context == null)
            return;
        Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
    }
}
