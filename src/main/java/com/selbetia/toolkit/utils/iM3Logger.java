/*
 * Every public method ends in write, which drops the message while logging is off and otherwise
 * prints it under the one tag, with a throwable's stack trace added after it.
 */
package com.selbetia.toolkit.utils;

import android.util.Log;

/**
 * Static logger on android.util.Log, on while enabled. log and debug write at debug level, info at
 * info level, error at error level.
 */
public final class iM3Logger {

    private static final String TAG = "iM3";

    /**
     * Logging is on until setEnabled(false) is called.
     */
    private static boolean sEnabled = true;

    private iM3Logger() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static void debug(String message) {
        write(Log.DEBUG, message, null);
    }

    public static void info(String message) {
        write(Log.INFO, message, null);
    }

    public static void error(String message) {
        write(Log.ERROR, message, null);
    }

    public static void error(Throwable throwable) {
        // The throwable's message may be null, and write then prints the text "null" before the
        // stack trace.
        write(Log.ERROR, throwable.getMessage(), throwable);
    }

    public static void log(String message) {
        write(Log.DEBUG, message, null);
    }

    public static void log(Throwable throwable) {
        write(Log.DEBUG, throwable.getMessage(), throwable);
    }

    private static void write(int priority, String message, Throwable throwable) {
        if (sEnabled) {
            // String.valueOf prints a null message as "null"; when a throwable is given, the
            // message is followed by a newline and the stack trace.
            Log.println(priority, TAG, throwable == null ? String.valueOf(message)
                    : message + "\n" + Log.getStackTraceString(throwable));
        }
    }
}
