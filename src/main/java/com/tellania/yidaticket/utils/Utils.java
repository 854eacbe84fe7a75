/*
 * Formatting helpers for the ticket screens: two-digit numbers, dates from epoch-millisecond
 * strings, calendars truncated to the day, weekday names, and train categories from a train code's
 * first letter.
 */
package com.tellania.yidaticket.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    // 0补位
    public static String formatNumber(int number) {
        // Pads to at least two digits: 5 gives "05", 12 gives "12", 123 gives "123".
        DecimalFormat df = new DecimalFormat("00");
        return df.format(number);
    }

    // 格式化日期 原日期结构为：1525305600000
    public static String formatDate(String trainDateMillis) {
        DateFormat df = new SimpleDateFormat("yyyy年MM月dd日  EEE", Locale.getDefault());// 定义日期格式
        // Throws NumberFormatException for a non-numeric string. The value is milliseconds since
        // the epoch, rendered in the default time zone and locale, with the weekday name after two
        // spaces.
        Date date = new Date(Long.parseLong(trainDateMillis));
        return df.format(date);
    }
    
    // 只保留年月日，时分秒清零
    public static Calendar formatCalendar(Calendar calendar) {
    	Calendar calendarFormat = new GregorianCalendar(TimeZone.getDefault());
    	// The set call below leaves milliseconds untouched, so zeroing the whole time first makes
    	// the result land exactly on midnight.
    	calendarFormat.setTimeInMillis(0);
    	
    	// Fields read in the input calendar's own zone are applied in the default zone; the input
    	// calendar is not modified.
    	int tempYear = calendar.get(Calendar.YEAR);
    	int tempMonth = calendar.get(Calendar.MONTH);
    	int tempDay = calendar.get(Calendar.DAY_OF_MONTH);
    	calendarFormat.set(tempYear, tempMonth, tempDay, 0, 0, 0);
    	return calendarFormat;
    }

    // 获取星期
    public static String getDayOfWeek(int week) {
        String weekdayName = "";
        // Expects Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday; any other
        // value returns an empty string.
        switch (week) {
            case Calendar.SUNDAY:
                weekdayName = "星期日";
                break;
            case Calendar.MONDAY:
                weekdayName = "星期一";
                break;
            case Calendar.TUESDAY:
                weekdayName = "星期二";
                break;
            case Calendar.WEDNESDAY:
                weekdayName = "星期三";
                break;
            case Calendar.THURSDAY:
                weekdayName = "星期四";
                break;
            case Calendar.FRIDAY:
                weekdayName = "星期五";
                break;
            case Calendar.SATURDAY:
                weekdayName = "星期六";
                break;
            default:
                break;
        }
        return weekdayName;
    }

    public static String getTrainTypeByTrainCode(String code) {
        String trainType = "";
        // Throws on a null or empty code. Matching is case-sensitive, so "G1234" gets the
        // high-speed/intercity label, while "g1234" falls through to the "other" label.
        String firstLetter = code.substring(0, 1);
        if (TextUtils.equals(firstLetter, "G") || TextUtils.equals(firstLetter, "C")) {
            trainType = "GC-高铁/城际";
        } else if (TextUtils.equals(firstLetter, "D")) {
            trainType = "D-动车";
        } else if (TextUtils.equals(firstLetter, "Z")) {
            trainType = "Z-直达";
        } else if (TextUtils.equals(firstLetter, "T")) {
            trainType = "T-特快";
        } else if (TextUtils.equals(firstLetter, "K")) {
            trainType = "K-快速";
        } else {
            trainType = "其他";
        }
        return trainType;
    }
}
