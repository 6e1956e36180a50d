/*
 * Builds compact date and time strings from the device clock, yyMMdd and HHmmss with manual zero
 * padding, and wraps SimpleDateFormat for any other pattern. Each call reads a new Calendar in the
 * default time zone.
 */
package com.cyvenia.mintegrate.chipandpin.driver.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {


    /**
     * function to get and format current date
     *
     * @return formatted date (yyMMdd) from system
     */
    public static String currentDate() {
        return formatDate(Calendar.getInstance());
    }

    public static String currentTime() {
        return formatTime(Calendar.getInstance());
    }

    /**
     * HOUR_OF_DAY gives a 24-hour clock, and each field is padded to two digits: 9:05:07 gives
     * 090507 and 21:30:00 gives 213000.
     */
    public static String formatTime(Calendar t) {
        String hours = String.valueOf(t.get(Calendar.HOUR_OF_DAY));
        String mins = String.valueOf(t.get(Calendar.MINUTE));
        String secs = String.valueOf(t.get(Calendar.SECOND));

        if (hours.length() < 2)
            hours = String.format("%s%s", "0", hours);
        if (mins.length() < 2)
            mins = String.format("%s%s", "0", mins);
        if (secs.length() < 2)
            secs = String.format("%s%s", "0", secs);

        return hours + mins + secs;
    }

    public static String formatDate(Calendar d) {
        // The year offset assumes years 2000 to 2099.
        String year = String.valueOf(d.get(Calendar.YEAR) - 2000);
        // Calendar months start at 0, hence the +1: March comes back as 2, becomes 3 and is padded
        // to 03.
        String month = String.valueOf(d.get(Calendar.MONTH) + 1);
        String day = String.valueOf(d.get(Calendar.DATE));

        if (year.length() < 2)
            year = String.format("%s%s", "0", year);
        if (month.length() < 2)
            month = String.format("%s%s", "0", month);
        if (day.length() < 2)
            day = String.format("%s%s", "0", day);

        return year + month + day;
    }

    public static String formatNow(String format) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 0);
        Date changeDate = cal.getTime();


        // The pattern uses SimpleDateFormat letters in the default locale; an invalid pattern
        // throws IllegalArgumentException.
        return new SimpleDateFormat(format).format(changeDate);
    }
}
