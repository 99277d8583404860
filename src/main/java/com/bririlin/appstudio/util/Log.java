/*
 * Forwards info and warning messages, with their tag, text and throwable, unchanged to
 * android.util.Log.
 */
package com.bririlin.appstudio.util;

/**
 * The app's log, written through android.util.Log.
 */
public class Log {
    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message, Throwable t) {
        android.util.Log.w(tag, message, t);
    }
}
