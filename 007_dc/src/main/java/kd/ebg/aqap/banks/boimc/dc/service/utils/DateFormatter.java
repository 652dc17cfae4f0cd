/*
 * Formats message timestamps to the second and transaction dates to the day, dropping the time of
 * day.
 */
package kd.ebg.aqap.banks.boimc.dc.service.utils;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 报文中的日期时间格式
 */
public class DateFormatter {

    /**
     * 报文时间戳，yyyy-MM-dd HH:mm:ss
     */
    public static String format2DateTime(Date date) {
        // Builds a new SimpleDateFormat on each call, since that class keeps mutable state.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 交易日期，yyyy-MM-dd，与明细查询的起止日期格式相同
     */
    public static String format2Date(LocalDateTime dateTime) {
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }
}
