/*
 * Static wrappers that pass the tag and message straight to android.util.Log at the debug, info
 * and error levels.
 */
package com.apptracker.android.util;

import android.util.Log;

/**
 * The bundled library's log, over android.util.Log.
 */
public class AppLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printStackTrace(String tag, Throwable t) {
        // The throwable is rendered to text and logged at error level under the given tag.
        Log.e(tag, Log.getStackTraceString(t));
    }
}
