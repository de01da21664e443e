/*
 * Non-instantiable holder of a single parser for the server's date strings.
 */
package com.valbeto.valbeto.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private final static String TAG = "DateUtils";

    private DateUtils() {
        throw new UnsupportedOperationException("This is an utility class that should not be instantiated.");
    }

    // Dates sent by the server ("yyyy-MM-dd HH:mm:ss", UTC); an unreadable date gives the epoch
    public static Date parse(String date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps parsing independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Without the UTC zone, the text would be read in the device's zone; on a UTC+1 device,
        // every time would come out one hour early.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            Log.w(TAG, e);
        }
        return new Date(0);
    }
}
