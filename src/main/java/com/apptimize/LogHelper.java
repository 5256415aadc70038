/*
 * Thin static wrappers over android.util.Log, one for each level; error and exception both log at
 * error level along with the throwable.
 */
package com.apptimize;

import android.util.Log;

public class LogHelper {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable thrown) {
        Log.e(tag, message, thrown);
    }

    public static void exception(String tag, String message, Throwable thrown) {
        Log.e(tag, message, thrown);
    }
}
