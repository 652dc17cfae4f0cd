/*
 * Normalizes currency codes to ISO 4217 letter codes and gives their Chinese names, relying on
 * java.util.Currency. getCurrencyName first normalizes through convert2Iso and then looks the
 * result up again.
 */
package kd.ebg.aqap.common.framework.utils;

import java.util.Currency;
import java.util.Locale;

import kd.ebg.aqap.common.core.utils.StringUtils;

/**
 * 币种工具
 * 币种代码按 ISO 4217：三位字母代码、三位数字代码，以及银行常用的 "RMB"、"人民币" 写法
 */
public class CurrencyUtils {

    private CurrencyUtils() {
    }

    /**
     * 转为 ISO 4217 字母代码，例如 "RMB" 和 "156" 都转为 "CNY"；无法识别的代码原样返回，null 返回 null
     */
    public static String convert2Iso(String currency) {
        if (StringUtils.isEmpty(currency)) {
            return currency;
        }
        String code = currency.trim();
        // These two spellings are checked before the lookup because neither is an ISO 4217 code.
        if ("RMB".equalsIgnoreCase(code) || "人民币".equals(code)) {
            return "CNY";
        }
        Currency found = find(code);
        // When nothing matches, the original, untrimmed text is returned.
        return found == null ? currency : found.getCurrencyCode();
    }

    /**
     * 币种的中文名称，例如 "CNY" 为 "人民币"；无法识别的代码原样返回
     */
    public static String getCurrencyName(String currency) {
        if (StringUtils.isEmpty(currency)) {
            return currency;
        }
        // The result is trimmed again because convert2Iso may hand back the untrimmed input.
        Currency found = find(convert2Iso(currency).trim());
        return found == null ? currency : found.getDisplayName(Locale.SIMPLIFIED_CHINESE);
    }

    private static Currency find(String code) {
        // Letters are upper-cased first, so "usd" gives USD; an unknown three-letter code makes
        // getInstance throw, which is turned into null.
        if (code.matches("[A-Za-z]{3}")) {
            try {
                return Currency.getInstance(code.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (code.matches("\\d{3}")) {
            // Leading zeros are dropped, so "036" matches numeric code 36. The first currency with
            // that code in the set's iteration order is returned.
            int number = Integer.parseInt(code);
            for (Currency item : Currency.getAvailableCurrencies()) {
                if (item.getNumericCode() == number) {
                    return item;
                }
            }
        }
        return null;
    }
}
