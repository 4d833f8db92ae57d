/*
 * Timestamp helpers. They cover local-day checks through Android DateUtils, a duration formatter,
 * and ISO-8601 parsing with Joda-Time, with results converted to the device's default time zone.
 * getTimeOrDate combines these to show "HH:mm" for today, the weekday name within the current
 * calendar week, and "dd/MM" otherwise.
 */
package io.summa.coligo.softphone.utils;

import android.text.format.DateUtils;

import io.summa.coligo.grid.helper.JodaTimeHelper;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeUtils {

    public static boolean isToday(long millis) {
        return DateUtils.isToday(millis);
    }

    public static boolean isYesterday(long millis) {
        // 86,400,000 ms. Shifting the instant one day forward and asking isToday tests whether it
        // fell on the previous local day.
        int yesterday = 60 * 60 * 1000 * 24;
        return DateUtils.isToday(millis + yesterday);
    }

    /**
     * Example: 3,725,000 ms is 1 h, 2 min, 5 s, giving "01:02:05"; 125,000 ms gives "02:05",
     * because hours are omitted when zero.
     */
    public static String getMillisFormatted(int millis) {
        int hours = (millis / (1000 * 60 * 60));
        int mins = (millis % (1000 * 60 * 60)) / (1000 * 60);
        int secs = (millis % (1000 * 60)) / 1000;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, mins, secs);
        }
        return String.format("%02d:%02d", mins, secs);
    }

    public static String getHoursAndMinutesInLocalTimezone(String dateTimeString) {
        DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTimeParser();
        // Joda's parser throws IllegalArgumentException for a string it cannot parse.
        DateTime dateTime = dateStringFormat.parseDateTime(dateTimeString);

        return dateTime.toDateTime(DateTimeZone.getDefault())
                .toString(DateTimeFormat.forPattern("HH:mm"));
    }

    /**
     * Check whether ten minutes have passed from the given time.
     *
     * @param dateTimeString time in ISO format, available for parsing by JodaTimeHelper
     * @return true if ten minutes have passed, otherwise false
     */
    public static boolean hasTenMinutesPassed(String dateTimeString) {
        final long callTime = JodaTimeHelper.parseDateToMillis(dateTimeString);
        // 600,000 ms, compared strictly, so exactly ten minutes returns false.
        return (System.currentTimeMillis() - callTime) > 10 * 60 * 1000;
    }

    /**
     * Compares week of year together with a week-based year, both from default-locale Calendars,
     * so the first day of the week follows the locale.
     */
    private static boolean isThisWeek(DateTime dateTime) {
        Calendar now = Calendar.getInstance();
        int currentYear = weekYear(now);
        int currentWeek = now.get(Calendar.WEEK_OF_YEAR);
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(dateTime.getMillis());
        int targetYear = weekYear(target);
        int targetWeek = target.get(Calendar.WEEK_OF_YEAR);
        return currentYear == targetYear && currentWeek == targetWeek;
    }

    /**
     * WEEK_OF_YEAR can belong to the neighbouring year around New Year. A December date in week 1
     * counts as the next year, and a January date in week 27 or later counts as the previous year.
     */
    private static int weekYear(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int week = calendar.get(Calendar.WEEK_OF_YEAR);
        int month = calendar.get(Calendar.MONTH);
        if (week == 1 && month == Calendar.DECEMBER) {
            return year + 1;
        }
        if (week > 26 && month == Calendar.JANUARY) {
            return year - 1;
        }
        return year;
    }

    public static String getTimeOrDate(String dateTimeString) {
        DateTimeFormatter dateStringFormat = ISODateTimeFormat.dateTimeParser();
        DateTime dateTime = dateStringFormat.parseDateTime(dateTimeString);
        dateTime = dateTime.toDateTime(DateTimeZone.getDefault());

        DateTimeFormatter showTime = DateTimeFormat.forPattern("HH:mm");
        DateTimeFormatter showDate = DateTimeFormat.forPattern("dd/MM");
        DateTimeFormatter showDay = DateTimeFormat.forPattern("EEE");

        // Today is checked first because today also falls in this week and would otherwise show a
        // weekday.
        if (isToday(dateTime.getMillis())) {
            return dateTime.toString(showTime);
        } else if (!isThisWeek(dateTime)) {
            return dateTime.toString(showDate);
        } else {
            return dateTime.toString(showDay);
        }
    }
}
