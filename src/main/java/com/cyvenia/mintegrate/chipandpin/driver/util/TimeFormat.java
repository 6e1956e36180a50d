package com.cyvenia.mintegrate.chipandpin.driver.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormat {
	
	/**
	 * Generates a HHmmss time string:
	 * i.e. 153420 is 3:34:20 pm on the 24hr clock
	 */
	public static String formatTime(Calendar calendar) {
		
		// Calendar values are unpadded ints, e.g. 9 becomes "9" until padded below.
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String min = String.valueOf(calendar.get(Calendar.MINUTE));
		String sec = String.valueOf(calendar.get(Calendar.SECOND));
		
		// Hour should just be 2digits, like 09 not 9
		// Min or sec should be 09 not 9
		if (hour.length() < 2) {
			hour = String.format("0%s", hour);
		}

		if (min.length() < 2) {
			min = String.format("0%s",min);
		}

		if (sec.length() < 2) {
			sec = String.format("0%s", sec);
		}
		
		return hour + min + sec;
	}
	
	/**
	 * Gets what the local time zone thinks is
	 * the current time
	 */
	public static String formatCurrentTime() {
		Calendar cal = Calendar.getInstance();

        return formatTime(cal);
	}

	/**
	 * Formats the date as YYMMDD
	 */
	public static String formatDate(Calendar calendar) {
		// Two-digit year relies on a year from 2000 to 2099; 2025 gives "25", 2005 gives "5" then
		// "05".
		String year = String.valueOf(calendar.get(Calendar.YEAR) - 2000);
		// Calendar.MONTH counts from zero, so January (0) becomes "01".
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		
		// Year, month and day are padded to 2 digits
		if (year.length() < 2) {
			year = String.format("0%s", year);
		}		
		
		if (month.length() < 2) {
			month = String.format("0%s", month);
		}
		
		if (day.length() < 2) {
			day = String.format("0%s", day);
		}

		return year + month + day;
	}
	
	/**
	 * Gets what the local time zone thinks is
	 * the current date
	 */
	public static String formatCurrentDate() {
		Calendar cal = Calendar.getInstance();

        return formatDate(cal);
	}
	
	public static String formatToday(String format) {
		Calendar cal = Calendar.getInstance();
		// Adding zero days leaves the date unchanged.
		cal.add(Calendar.DATE, 0);
		// The pattern follows SimpleDateFormat rules and an invalid one throws
		// IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(cal.getTime());
	}
}
