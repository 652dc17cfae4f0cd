/*
 * Formats dates, strictly parses them into business exceptions, and converts Date to java.time in
 * the system time zone. The formatters return null for null dates, and the conversions give null
 * for null input.
 */
package kd.ebg.aqap.common.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 日期工具，按系统时区
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * yyyyMMdd
     */
    public static String formatDate(Date date) {
        return formatDate(date, "yyyyMMdd");
    }

    /**
     * 按 SimpleDateFormat 格式输出，null 返回 null
     */
    public static String formatDate(Date date, String pattern) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * yyyyMMddHHmmss
     */
    public static String formatDateTime(Date date) {
        return formatDate(date, "yyyyMMddHHmmss");
    }

    /**
     * 按格式严格解析；格式不符时抛出业务异常
     */
    public static Date string2Date(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // With strict parsing, text such as 20240230 in yyyyMMdd fails instead of becoming a date
        // in March.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // Wraps the ParseException in a service exception whose localized message contains the
            // text and the pattern.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("日期%1$s不符合格式%2$s", "DateUtil_0", "ebg-aqap-common", new Object[0]), text, pattern), e);
        }
    }

    /**
     * 按 yyyyMMddHHmmss 解析
     */
    public static Date String2Date(String text) {
        // The text must have exactly the yyyyMMddHHmmss layout, such as 20240305142501.
        return string2Date(text, "yyyyMMddHHmmss");
    }

    /**
     * 是否同一天；有一个为 null 时为否
     */
    public static boolean isSameDay(LocalDate date, LocalDate other) {
        // Two null dates are not the same day either.
        return date != null && other != null && date.isEqual(other);
    }

    public static LocalDate dateTolocalDate(Date date) {
        // Takes the calendar day in the system time zone, so the same instant can fall on
        // different days on hosts in different zones.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDateTime dateTolocalDateTime(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
}
