/*
 * Logging switch for the SDK: each method prints only while the shared volatile debug flag is set.
 * Debug and info messages go through printLong at info level.
 */
package com.vellatia.sdk.tk_logger_sdk.tracker;

import android.util.Log;

public class Logger {
    public static volatile boolean debug;

    public static void logDebug(final String tag, final String message) {
        if (Logger.debug) {
            printLong(tag, message);
        }
    }

    public static void logError(final String tag, final String message, final Throwable throwable) {
        if (Logger.debug) {
            Log.e(tag, message, throwable);
        }
    }

    public static void logInfo(final String tag, final String message) {
        if (Logger.debug) {
            printLong(tag, message);
        }
    }

    // splits long messages into chunks of 1000 characters
    public static void printLong(final String tag, String message) {
        // A 2500-character message prints as 1000, 1000 and 500 characters. An empty message still
        // prints once.
        while (message.length() > 1000) {
            Log.i(tag, message.substring(0, 1000));
            message = message.substring(1000);
        }
        Log.i(tag, message);
    }
}
