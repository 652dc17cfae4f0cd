/*
 * Maps ICBC numeric currency codes to ISO 4217 letter codes through one eagerly built shared
 * instance. Its table is filled in the constructor and is never written afterwards.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.detail;

import java.util.HashMap;
import java.util.Map;

import kd.ebg.aqap.common.core.utils.StringUtils;

/**
 * 工行币种代码与标准（ISO 4217）币种代码的对照，如 001 人民币为 CNY
 */
public class CurrencyManager {

    private static final CurrencyManager INSTANCE = new CurrencyManager();

    private final Map<String, String> icbc2Standard = new HashMap<>(32);

    private CurrencyManager() {
        icbc2Standard.put("001", "CNY");
        icbc2Standard.put("012", "GBP");
        icbc2Standard.put("013", "HKD");
        icbc2Standard.put("014", "USD");
        icbc2Standard.put("015", "CHF");
        icbc2Standard.put("018", "SGD");
        icbc2Standard.put("027", "JPY");
        icbc2Standard.put("028", "CAD");
        icbc2Standard.put("029", "AUD");
        icbc2Standard.put("038", "EUR");
        icbc2Standard.put("081", "MOP");
        icbc2Standard.put("087", "NZD");
    }

    public static CurrencyManager instance() {
        return INSTANCE;
    }

    /**
     * 工行币种代码转为标准币种代码；已是标准代码或未知代码原样返回，空时返回原值
     */
    public String convert2BankStandard(String currency) {
        if (StringUtils.isEmpty(currency)) {
            return currency;
        }
        // Input is trimmed both for the lookup and for the fallback, so " 014 " gives "USD", "CNY"
        // stays "CNY", and an unmapped " 999 " comes back as "999"; null or empty input is
        // returned untouched.
        String standard = icbc2Standard.get(currency.trim());
        return standard == null ? currency.trim() : standard;
    }
}
