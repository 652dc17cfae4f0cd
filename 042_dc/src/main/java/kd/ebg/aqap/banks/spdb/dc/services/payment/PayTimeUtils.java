/*
 * Tells from the local clock whether a same-city payment may still be sent; the answer is true
 * only before 14:00.
 */
package kd.ebg.aqap.banks.spdb.dc.services.payment;

import java.time.LocalTime;

/**
 * 付款汇路的时间规则：浦发银行部分分行 14 点后不受理同城交易，14 点前的同城付款走同城，之后走异地
 */
public class PayTimeUtils {

    /**
     * 同城汇路的截止时间
     */
    public static final LocalTime SAME_CITY_END_TIME = LocalTime.of(14, 0);

    /**
     * 当前是否在同城汇路受理时间内（14 点前）
     */
    public static boolean isSameCityPayTime() {
        // isBefore is strict, so exactly 14:00:00 already counts as past the cutoff.
        return LocalTime.now().isBefore(SAME_CITY_END_TIME);
    }

    private PayTimeUtils() {
    }
}
