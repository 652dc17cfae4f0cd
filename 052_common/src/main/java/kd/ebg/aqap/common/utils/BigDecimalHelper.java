package kd.ebg.aqap.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额运算，结果保留两位小数，舍入方式 HALF_DOWN（恰好一半时向零舍去）
 * Same rules as the BOIMC bank's own helper of this name.
 */
public class BigDecimalHelper {

    private BigDecimalHelper() {
    }

    /**
     * 两位小数的文本，例如 1.005 为 "1.00"、1.006 为 "1.01"；null 返回 null
     */
    public static String plain2(BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        // toPlainString avoids exponent form: 1E+3 gives "1000.00".
        return amount.setScale(2, RoundingMode.HALF_DOWN).toPlainString();
    }

    /**
     * 文本转金额，null 返回 null；不是数字时抛出 NumberFormatException
     */
    public static BigDecimal str2BigDecimal(String value) {
        if (value == null) {
            return null;
        }
        // The scale of the text is kept with no rounding: "1.005" stays 1.005.
        return new BigDecimal(value);
    }

    /**
     * a + b；null 抛出 NullPointerException，不是数字时抛出 NumberFormatException
     */
    public static BigDecimal add(String a, String b) {
        return add(new BigDecimal(a), new BigDecimal(b));
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        // The exact sum is rounded once: 0.125 + 0 gives 0.12, 0.126 + 0 gives 0.13.
        return a.add(b).setScale(2, RoundingMode.HALF_DOWN);
    }

    /**
     * a / b，商直接舍入到两位小数，例如 10 / 3 为 3.33；除数为零抛出 ArithmeticException
     */
    public static BigDecimal div(String a, String b) {
        // Only an exact tie rounds toward zero: 1 / 8 gives 0.12, while 2 / 3 gives 0.67.
        return new BigDecimal(a).divide(new BigDecimal(b), 2, RoundingMode.HALF_DOWN);
    }
}
