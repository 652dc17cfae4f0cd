/*
 * Formats LocalDate values and converts between Date and LocalDateTime, passing null through as
 * null.
 */
package kd.ebg.aqap.common.framework.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * java.time 日期工具，Date 与 LocalDateTime 按系统时区互转
 */
public class LocalDateUtil {

    private LocalDateUtil() {
    }

    /**
     * yyyyMMdd 格式，null 返回 null
     */
    public static String formatDate(LocalDate date) {
        return formatDate(date, "yyyyMMdd");
    }

    /**
     * 按格式输出日期，null 返回 null
     */
    public static String formatDate(LocalDate date, String pattern) {
        // The pattern is compiled on every call, and an invalid pattern throws
        // IllegalArgumentException.
        return date == null ? null : date.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static LocalDateTime date2LocalDateTime(Date date) {
        // Uses the JVM default zone, so converting back with localDateTime2Date in the same zone
        // restores the instant, except for local times in a daylight-saving gap or overlap.
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static Date localDateTime2Date(LocalDateTime localDateTime) {
        return localDateTime == null ? null : Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
