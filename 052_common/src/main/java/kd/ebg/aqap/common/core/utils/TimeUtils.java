/*
 * Tells whether one Date is strictly later than another; equal instants give false, and a null
 * argument throws.
 */
package kd.ebg.aqap.common.core.utils;

import java.util.Date;

/**
 * 时间比较
 */
public class TimeUtils {

    /**
     * time 是否晚于 other（精确到毫秒）
     */
    public boolean TimeAfter(Date time, Date other) {
        return time.after(other);
    }
}
