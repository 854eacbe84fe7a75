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
    public static String formatNumber(int param) {
        DecimalFormat df = new DecimalFormat("00");
        return df.format(param);
    }

    // 格式化日期 原日期结构为：1525305600000
    public static String formatDate(String paramTrainDate) {
        DateFormat df = new SimpleDateFormat("yyyy年MM月dd日  EEE", Locale.getDefault());// 定义日期格式
        Date date = new Date(Long.parseLong(paramTrainDate));
        return df.format(date);
    }
    
    // 只保留年月日，时分秒清零
    public static Calendar formatCalendar(Calendar calendar) {
    	Calendar calendarFormat = new GregorianCalendar(TimeZone.getDefault());
    	calendarFormat.setTimeInMillis(0);
    	
    	int tempYear = calendar.get(Calendar.YEAR);
    	int tempMonth = calendar.get(Calendar.MONTH);
    	int tempDay = calendar.get(Calendar.DAY_OF_MONTH);
    	calendarFormat.set(tempYear, tempMonth, tempDay, 0, 0, 0);
    	return calendarFormat;
    }

    // 获取星期
    public static String getDayOfWeek(int week) {
        String trainWeek = "";
        switch (week) {
            case Calendar.SUNDAY:
                trainWeek = "星期日";
                break;
            case Calendar.MONDAY:
                trainWeek = "星期一";
                break;
            case Calendar.TUESDAY:
                trainWeek = "星期二";
                break;
            case Calendar.WEDNESDAY:
                trainWeek = "星期三";
                break;
            case Calendar.THURSDAY:
                trainWeek = "星期四";
                break;
            case Calendar.FRIDAY:
                trainWeek = "星期五";
                break;
            case Calendar.SATURDAY:
                trainWeek = "星期六";
                break;
            default:
                break;
        }
        return trainWeek;
    }

    public static String getTrainTypeByTrainCode(String code) {
        String tempType = "";
        String tempFirstCharacter = code.substring(0, 1);
        if (TextUtils.equals(tempFirstCharacter, "G") || TextUtils.equals(tempFirstCharacter, "C")) {
            tempType = "GC-高铁/城际";
        } else if (TextUtils.equals(tempFirstCharacter, "D")) {
            tempType = "D-动车";
        } else if (TextUtils.equals(tempFirstCharacter, "Z")) {
            tempType = "Z-直达";
        } else if (TextUtils.equals(tempFirstCharacter, "T")) {
            tempType = "T-特快";
        } else if (TextUtils.equals(tempFirstCharacter, "K")) {
            tempType = "K-快速";
        } else {
            tempType = "其他";
        }
        return tempType;
    }
}
