package com.belrifen.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the sunlight screens.
 */
public class DateUtil {

	/**
	 * Today at the given time of day in hours, e.g. 6.5 gives today 06:30:00.
	 */
	public static Calendar calculateSunriseAndSunSet(double hours) {
		int minutes = (int) Math.round(hours * 60);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
		calendar.set(Calendar.MINUTE, minutes % 60);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Whole minutes between the two dates, whichever comes first.
	 */
	public static long getBetWeenMinute(Date first, Date second) {
		return Math.abs(first.getTime() - second.getTime()) / (60 * 1000);
	}
}
