/*
 * Converts between Date, epoch milliseconds and four text layouts: a display date-time, a display
 * time, and compact second and minute forms, the second form being what Commands writes. Null, an
 * empty string and a zero millisecond value all stand for "no date", and each converter maps one
 * of these to another instead of failing. Parse errors are swallowed and yield null. Every
 * formatter except those in getUTCTime uses the default time zone, so formatting and then parsing
 * with the same pattern returns the same instant, to that pattern's precision.
 */
package com.quamemex.driver.app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFunctions {

    static final String                     DATEFORMAT          = "yyyy-MM-dd HH:mm:ss";
    /**
     * Twelve-hour clock with AM/PM in the US locale, so 14:05 displays as 02:05 PM; minutes are
     * the finest unit kept.
     */
    private static final SimpleDateFormat   sdfDateTime         = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.US);
    private static final SimpleDateFormat   sdfNonFormatted     = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    private static final SimpleDateFormat   sdfNonFormattedMin  = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    private static final SimpleDateFormat   sdfTime             = new SimpleDateFormat("hh:mm aa", Locale.US);

    public static String getCurrentDateTime() {
        return sdfDateTime.format(new Date());
    }

    public static String getDateTimeString(Date dt) {
        // A Date at epoch zero shows as empty, which matches getDateTimeStringFromLong treating 0
        // as "no date".
        if (dt != null && dt.getTime() != 0)
            return sdfDateTime.format(dt);
        else
            return "";
    }

    public static  String getDateTimeStringFromLong(long date) {
        if (date == 0)
            return "";
        else
            return getDateTimeString(new Date(date));
    }

    public static  Date getDateTimeFromString(String date) {
        Date dt = null;
        if (date != null) {
            try {
                if (date.length() != 0)
                    dt = sdfDateTime.parse(date);
            } catch (ParseException e) {
                // Do Nothing
            }
        }
        return dt;
    }

    public static  long getDateTimeLong(Date date) {
        if (date == null)
            return 0;
        else
            return date.getTime();
    }
    public static  Date getDateTimeFromLong(long date) {
        if (date != 0)
            return (new Date(date));
        else
            return null;
    }
    public static  String getTimeString(Date dt) {
        if (dt != null && dt.getTime() != 0)
            return sdfTime.format(dt);
        else
            return "";
    }

    public static Date getDateTimeFromNonFormattedString(String date) {
        Date dt = null;
        // Unlike getDateTimeFromString, null is not checked here and a null argument throws
        // NullPointerException. Callers must pass a string, which may be empty; the minute variant
        // below has the same rule.
        if (date.length() != 0) {
            try {
                dt = sdfNonFormatted.parse(date);
            } catch (ParseException e) {
                // Do Nothing
            }
        }
        return dt;
    }

    public static String getNonFormattedStringFromDate(Date dt) {
        if (dt != null)
            return sdfNonFormatted.format(dt);
        else
            return "";
    }

    public static Date getDateTimeFromNonFormattedMinString(String date) {
        Date dt = null;
        if (date.length() != 0) {
            try {
                dt = sdfNonFormattedMin.parse(date);
            } catch (ParseException e) {
                // Do Nothing
            }
        }
        return dt;
    }

    public static String getNonFormattedMinStringFromDate(Date dt) {
        if (dt != null)
            return sdfNonFormattedMin.format(dt);
        else
            return "";
    }

    /**
     * Function to get UTC time
     *
     * @return date
     * @throws ParseException
     */
    public static Date getUTCTime() throws ParseException {

        // Formats now as UTC text and parses it back as UTC. Because both sides use UTC, the
        // result is the current instant cut to whole seconds, not a shifted time.
        SimpleDateFormat df     = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate    = df.format(new Date());

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        return parser.parse(formattedDate);

    }
}
