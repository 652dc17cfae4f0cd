/*
 * Hands out increasing 17-digit numbers built from the clock. The method is synchronized, so
 * concurrent callers in one process never receive the same value.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment.another;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 代收/代付批次号：精确到毫秒的时间（yyyyMMddHHmmssSSS，17 位），同一毫秒内多次取号时顺延，保证本进程内递增不重复
 */
public enum MillisSequnce {

    INSTANCE;

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    private long last;

    public synchronized String getSequnce() {
        long now = Long.parseLong(LocalDateTime.now().format(FORMAT));
        // A repeat within one millisecond, or a clock that steps back, gets the previous value
        // plus one: two calls stamped ...123 give ...123 and ...124.
        if (now <= last) {
            now = last + 1;
        }
        last = now;
        return String.valueOf(now);
    }
}
