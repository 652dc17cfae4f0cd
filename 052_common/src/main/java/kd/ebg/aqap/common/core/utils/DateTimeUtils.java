/*
 * Formats and strictly parses java.util.Date, and compares calendar days in the system time zone.
 */
package kd.ebg.aqap.common.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * java.util.Date 的格式化、解析和比较，按系统时区
 */
public class DateTimeUtils {

    private DateTimeUtils() {
    }

    /**
     * 按 SimpleDateFormat 格式输出，null 返回 null
     */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat on each call, because SimpleDateFormat is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * yyyyMMdd
     */
    public static String formatDate(Date date) {
        return format(date, "yyyyMMdd");
    }

    /**
     * HHmmss
     */
    public static String formatTime(Date date) {
        return format(date, "HHmmss");
    }

    /**
     * 按格式严格解析（不接受越界的日期，如 20240230）
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // With strict parsing, a date that does not exist throws ParseException instead of rolling
        // over.
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * date 的日期是否晚于 other 的日期，只比较年月日，例如明天任意时刻晚于今天，今天晚些时候不晚于今天
     */
    public static boolean dayAfter(Date date, Date other) {
        // 23:59 today against 00:01 tomorrow gives false, and the reverse gives true. A null
        // argument throws NullPointerException.
        return toLocalDate(date).isAfter(toLocalDate(other));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
