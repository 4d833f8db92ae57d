/*
 * Parses ISO 8601 date strings into epoch milliseconds and formats the current UTC time as a
 * string, both with Joda-Time.
 */
package io.summa.coligo.grid.helper;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JodaTimeHelper {
    public static long parseDateToMillis(String dateString) {
        // A null or empty string returns the current time rather than failing, so callers can't
        // tell a missing date from "now".
        if (TextUtils.isEmpty(dateString)) {
            return System.currentTimeMillis();
        }

        DateTimeFormatter parser = ISODateTimeFormat.dateTimeParser();
        // parseDateTime throws IllegalArgumentException for text the ISO parser rejects; a string
        // without an offset is read in the default time zone.
        DateTime dateTime = parser.parseDateTime(dateString);

        return dateTime.getMillis();
    }

    /**
     *
     * @return the current UTC time, formatted as yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'
     */
    public static String getCurrentTimeUTC() {
        DateTime now = new DateTime(DateTimeZone.UTC);
        // The trailing Z is a quoted literal, which is correct only because the time above is in
        // UTC.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
        return now.toString(formatter);
    }
}
