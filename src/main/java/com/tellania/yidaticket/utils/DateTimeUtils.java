/*
 * Computes booking dates in the default time zone. getCurrentDate gives today as normalized by
 * Utils.formatCalendar, and getCanBookDate adds the core's control days to that date in whole-day
 * milliseconds.
 */
package com.tellania.yidaticket.utils;

import com.tellania.yidaticket.core.ITicketManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 日期辅助类
 */
public class DateTimeUtils {

	private static DateTimeUtils instance;

	private DateTimeUtils() {
	}

	public static synchronized DateTimeUtils getInstance() {
		if (instance == null) {
			instance = new DateTimeUtils();
		}
		return instance;
	}

	/**
	 * 可预订的最后日期：今天零点加上预售期天数，与车票查询的预售期界限相同
	 */
	public Date getCanBookDate() {
		ITicketManager ticketManager = MyClassLoader.getClassInstance(Constants.CLASS_TICKETMANAGER);
		// For example, with a control day count of 15, the result is today's start plus 15 times
		// MILLIS_ONE_DAY.
		return new Date(getCurrentDate().getTime() + ticketManager.getControlDay() * Constants.MILLIS_ONE_DAY);
	}

	/**
	 * 今天零点
	 */
	public static Date getCurrentDate() {
		Calendar calendarToday = new GregorianCalendar(TimeZone.getDefault());
		return Utils.formatCalendar(calendarToday).getTime();
	}
}
