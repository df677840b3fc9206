/*
 * Converts between epoch milliseconds and date-time text: local "yyyy-MM-dd HH:mm:ss" both ways,
 * UTC ISO-style text to milliseconds, and a short display form. Each call builds its own
 * SimpleDateFormat, which is not thread-safe, so no formatter is shared.
 */
package com.welnonor.secom.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 时间工具：本地时间文本 "yyyy-MM-dd HH:mm:ss" 与毫秒时间戳互转
 */
public class TimeUtils {
    private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前本地时间，如 "2024-05-01 08:30:00"
     */
    public static String currentDateTime() {
        return longToDatetime(System.currentTimeMillis());
    }

    public static String longToDatetime(long time) {
        return new SimpleDateFormat(DATETIME, Locale.getDefault()).format(new Date(time));
    }

    /**
     * 本地时间文本转毫秒；无法解析时返回 0
     */
    public static long datetimeToLong(String datetime) {
        if (datetime == null) {
            return 0;
        }
        try {
            // Parsing starts at the first character and ignores any text after the seconds; null
            // or unparsable input gives 0, the same value as the epoch itself.
            return new SimpleDateFormat(DATETIME, Locale.getDefault()).parse(datetime.trim()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * UTC 时间文本（"2024-05-01T00:30:00Z"、带毫秒或以空格分隔）转毫秒；无法解析时返回 0
     */
    public static long UTCToLocal(String utc) {
        if (utc == null) {
            return 0;
        }
        String text = utc.trim().replace('T', ' ');
        if (text.endsWith("Z")) {
            text = text.substring(0, text.length() - 1);
        }
        int dot = text.indexOf('.');
        String pattern = dot < 0 ? DATETIME : DATETIME + ".SSS";
        // Keeps at most three fraction digits to match SSS: "2024-05-01T00:30:00.123456Z", with T
        // and Z dropped, becomes "2024-05-01 00:30:00.123".
        if (dot >= 0 && text.length() > dot + 4) {
            text = text.substring(0, dot + 4);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Parsed as UTC, so the result is absolute epoch milliseconds whatever the device zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 显示用时间：今天的只显示 "HH:mm"，其余显示 "yyyy-MM-dd HH:mm"
     */
    public static String showTime(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Today is judged in the default time zone by year and day of year, so 23:59 yesterday
        // still shows its date.
        boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * 同 showTime(long)，参数为 "yyyy-MM-dd HH:mm:ss" 文本
     */
    public static String showTime(String datetime) {
        return showTime(datetimeToLong(datetime));
    }
}
