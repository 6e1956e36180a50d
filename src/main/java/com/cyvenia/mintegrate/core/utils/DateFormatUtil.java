/*
 * Converts between date strings and Date objects using SimpleDateFormat patterns, building a fresh
 * formatter on every call. The three to*String methods parse the fixed day/month/year layout with
 * 24-hour time and reformat it. The other methods take the caller's pattern, and convertDate
 * chains parseUtcDate with a formatter in the device's default zone.
 */
package com.cyvenia.mintegrate.core.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This utility class is able to parse a string, create a date object and return a formatted string.
 */
@SuppressLint("SimpleDateFormat")
public class DateFormatUtil {

    private static final String DAY_DATE_FORMAT = "EEE, dd/MM/yyyy";
    /**
     * "HH" is the 0–23 hour with no AM/PM marker, so "12:00:00" is noon and "13:00:00" is
     * 1 PM.
     */
    private static final String DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss";
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    /**
     * Two-digit year and 12-hour clock with an AM/PM marker.
     */
    private static final String DAY_SHORT_TIME_FORMAT = "EEE, dd/MM/yy hh:mm a";
    private static final String TIME_FORMAT = "hh:mm a";

    public static String toDayDateString(String simpleDate) throws ParseException {
        Date date = parseDate(simpleDate, DATE_TIME_FORMAT);
        return formatDate(date, DAY_DATE_FORMAT);
    }

    public static String toDateString(String simpleDate) throws ParseException {
        Date date = parseDate(simpleDate, DATE_TIME_FORMAT);
        return formatDate(date, DATE_FORMAT);
    }

    /**
     * Example: an input whose time part is 13:05:00 yields "01:05 PM" in an English locale, and
     * the date part is dropped.
     */
    public static String toTimeString(String simpleDate) throws ParseException {
        Date date = parseDate(simpleDate, DATE_TIME_FORMAT);
        return formatDate(date, TIME_FORMAT);
    }

    /**
     * Parses in the device's default time zone and throws ParseException when the start of the
     * string does not match the pattern.
     */
    public static Date parseDate(String simpleDate, String simpleDateFormat) throws ParseException {
        SimpleDateFormat dateFormat= new SimpleDateFormat(simpleDateFormat);
        return dateFormat.parse(simpleDate);
    }

    public static Date parseUtcDate(String simpleDate, String simpleDateFormat) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(simpleDateFormat);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.parse(simpleDate);
    }

    public static String formatDate(Date date, String simpleDateFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(simpleDateFormat);
        return dateFormat.format(date);
    }

    /**
     * Swallows ParseException and returns "" instead, so bad input gives callers an empty string
     * rather than an exception.
     */
    public static String toShortDayTimeString(String date, String dateFormat) {
        String shortDayTimeString = "";
        try {
            shortDayTimeString = formatDate(parseDate(date, dateFormat), DAY_SHORT_TIME_FORMAT);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return shortDayTimeString;
    }

    /**
     * Reads the input as UTC and writes it in the default zone, e.g. 10:00 in UTC becomes 12:00 on
     * a device set to UTC+2.
     */
    public static String convertDate(String inputDate, String inputDateFormat, String outputDateFormat) throws ParseException {
        TimeZone timezone = Calendar.getInstance().getTimeZone();
        Date date = parseUtcDate(inputDate, inputDateFormat);
        SimpleDateFormat dateFormat = new SimpleDateFormat(outputDateFormat);
        dateFormat.setTimeZone(timezone);
        return dateFormat.format(date);
    }
}
