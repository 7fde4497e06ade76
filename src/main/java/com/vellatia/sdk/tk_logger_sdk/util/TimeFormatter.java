/*
 * Turns epoch milliseconds into date-and-time text, down to milliseconds, in the default time zone
 * with US-locale digits.
 */
package com.vellatia.sdk.tk_logger_sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats event times as text.
 */
public class TimeFormatter {

    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
