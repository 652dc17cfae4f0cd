/*
 * Decimal helpers for money amounts. Each operation accepts any mix of String and BigDecimal
 * operands, and every String overload parses its input and delegates to the BigDecimal form.
 * Results are set to two decimal places with half-down rounding.
 */
package kd.ebg.aqap.banks.boimc.dc.service.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBServiceException;

public class BigDecimalHelper {

    /**
     * Has scale 2, so equals() treats it as different from BigDecimal.ZERO (scale 0); use
     * compareTo for zero checks.
     */
    public static final BigDecimal ZERO = new BigDecimal("0.00");

    public static final BigDecimal BIGAMT = new BigDecimal("50000.00");

    /**
     * Half-down rounds only exact halves toward zero: 1.005 gives "1.00", while 1.0051 gives
     * "1.01".
     */
    public static String plain2(BigDecimal yue) {
        if (null == yue)
            return null;
        return yue.setScale(2, BigDecimal.ROUND_HALF_DOWN).toString();
    }

    public static BigDecimal str2BigDecimal(String val) {
        if (null == val) {
            return null;
        }
        return new BigDecimal(val);
    }

    public static BigDecimal add(String a, String b) {
        return add(new BigDecimal(a), new BigDecimal(b));
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        // The exact sum is rounded, not the operands: 0.004 + 0.004 = 0.008, which becomes 0.01.
        return a.add(b).setScale(2, BigDecimal.ROUND_HALF_DOWN);
    }

    public static BigDecimal add(String a, BigDecimal b) {
        return add(new BigDecimal(a), b);
    }

    public static BigDecimal add(BigDecimal a, String b) {
        return add(a, new BigDecimal(b));
    }

    public static BigDecimal sub(String a, String b) {
        return sub(new BigDecimal(a), new BigDecimal(b));
    }

    public static BigDecimal sub(BigDecimal a, BigDecimal b) {
        return a.subtract(b).setScale(2, BigDecimal.ROUND_HALF_DOWN);
    }

    public static BigDecimal sub(BigDecimal a, String b) {
        return sub(a, new BigDecimal(b));
    }

    public static BigDecimal sub(String a, BigDecimal b) {
        return sub(new BigDecimal(a), b);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // Example: 1.25 × 0.5 = 0.625 is an exact half, so it rounds down to 0.62.
        return a.multiply(b).setScale(2, BigDecimal.ROUND_HALF_DOWN);
    }

    public static BigDecimal multiply(String a, String b) {
        return multiply(new BigDecimal(a), new BigDecimal(b));
    }

    public static BigDecimal multiply(BigDecimal a, String b) {
        return multiply(a, new BigDecimal(b));
    }

    public static BigDecimal multiply(String a, BigDecimal b) {
        return multiply(new BigDecimal(a), b);
    }

    public static BigDecimal div(String a, String b) {
        return div(new BigDecimal(a), new BigDecimal(b));
    }

    public static BigDecimal div(BigDecimal a, BigDecimal b) {
        // The quotient is computed at scale 2, so non-terminating results do not fail: 2 / 3 gives
        // 0.67. A zero divisor throws ArithmeticException.
        return a.divide(b, 2, BigDecimal.ROUND_HALF_DOWN);
    }

    public static BigDecimal div(BigDecimal a, String b) {
        return div(a, new BigDecimal(b));
    }

    public static BigDecimal div(String a, BigDecimal b) {
        return div(new BigDecimal(a), b);
    }


    /**
     * Only EBServiceException is caught and rethrown with a localized message naming the comment
     * and the raw value. Other exceptions from parsing propagate unchanged.
     */
    public static final BigDecimal convert(String str2, String comment) {
        try {
            return str2BigDecimal(str2);
        } catch (EBServiceException e) {
            throw new EBServiceException(String.format(ResManager.loadKDString("转换出错%1$s,待转换的值为:%2$s", "BigDecimalHelper_2", "ebg-aqap-banks-boimc-dc", new Object[0]), comment, str2), e);
        }
    }

}
