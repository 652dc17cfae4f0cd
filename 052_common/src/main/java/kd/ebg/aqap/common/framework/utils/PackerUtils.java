/*
 * Formats amounts for outgoing bank requests as plain decimal strings without an exponent.
 */
package kd.ebg.aqap.common.framework.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 组装请求报文的工具
 */
public class PackerUtils {

    private PackerUtils() {
    }

    /**
     * 元转为分，例如 12.34 转为 "1234"；超过两位的小数四舍五入，null 返回 null
     */
    public static String convertYuan2CentStr(BigDecimal yuan) {
        if (yuan == null) {
            return null;
        }
        // Rounds before shifting, so 12.345 becomes 12.35 and then "1235". toPlainString keeps a
        // result such as 1E+3 as "1000".
        return yuan.setScale(2, RoundingMode.HALF_UP).movePointRight(2).toPlainString();
    }

    /**
     * 一批付款的合计金额，两位小数，例如 "1234.50"
     */
    public static String getTotalAmount(PaymentInfo[] paymentInfos) {
        // An empty array gives "0.00". A null array or a null amount throws NullPointerException.
        BigDecimal total = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            total = total.add(paymentInfo.getAmount());
        }
        return total.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
