/*
 * Thin wrappers over PaymentInfo's getSys and setSys that let bank code read and write system
 * fields by key. The list and array overloads write the same key and value on each payment in
 * order, and an empty collection writes nothing.
 */
package kd.ebg.aqap.business.payment.utils;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款信息的系统字段：银行服务在付款时保存、查询时读取的数据（如银行受理编号），随付款信息一起保存
 */
public final class PaymentInfoSysFiled {

    private PaymentInfoSysFiled() {
    }

    /**
     * 取系统字段，未设置时为 null
     */
    public static String get(PaymentInfo paymentInfo, String key) {
        return paymentInfo.getSys(key);
    }

    public static void set(PaymentInfo paymentInfo, String key, String value) {
        paymentInfo.setSys(key, value);
    }

    /**
     * 为每笔付款设置同一系统字段
     */
    public static void set(List<PaymentInfo> paymentInfos, String key, String value) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            set(paymentInfo, key, value);
        }
    }

    public static void set(PaymentInfo[] paymentInfos, String key, String value) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            set(paymentInfo, key, value);
        }
    }
}
