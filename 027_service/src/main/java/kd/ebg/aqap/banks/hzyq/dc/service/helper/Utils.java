/*
 * Holds one static helper that copies a payment list into an array, keeping its order.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.helper;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 通用工具
 */
public class Utils {

    /**
     * Private, so the class has no instances.
     */
    private Utils() {
    }

    /**
     * 付款列表转为数组，顺序不变
     */
    public static PaymentInfo[] listToArray(List<PaymentInfo> paymentInfos) {
        return paymentInfos.toArray(new PaymentInfo[0]);
    }
}
