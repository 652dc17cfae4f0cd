/*
 * Builds, once when the class loads, a read-only table of every country code the JDK knows, with
 * its two- and three-letter codes and its Simplified Chinese and English display names. Lookups by
 * code or by name then go through the single shared instance. Each lookup scans the table in order
 * and returns the first match.
 */
package kd.ebg.aqap.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import kd.ebg.aqap.common.framework.bank.info.CountryISOCode;

/**
 * ISO 3166 国家代码表
 * 取自 JDK 的国家列表：二位、三位字母代码，中文（简体）和英文名称
 */
public class ISOCountryUtils {
    private static final ISOCountryUtils INSTANCE = new ISOCountryUtils();

    private final List<CountryISOCode> countries;

    private ISOCountryUtils() {
        List<CountryISOCode> list = new ArrayList<>(256);
        for (String chart2 : Locale.getISOCountries()) {
            Locale locale = new Locale("", chart2);
            CountryISOCode code = new CountryISOCode();
            code.seteChart2(chart2);
            try {
                code.seteChart3(locale.getISO3Country());
            } catch (MissingResourceException e) {
                code.seteChart3(null);
            }
            code.setCnName(locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE));
            code.setEnName(locale.getDisplayCountry(Locale.ENGLISH));
            list.add(code);
        }
        countries = Collections.unmodifiableList(list);
    }

    public static ISOCountryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 按二位或三位字母代码查找（不区分大小写，忽略首尾空白），找不到为null
     */
    public CountryISOCode getCountryInfo(String code) {
        if (code == null) {
            return null;
        }
        String key = code.trim();
        for (CountryISOCode country : countries) {
            // equalsIgnoreCase against a null three-letter code is false, so those entries match
            // only by two-letter code; e.g. " chn " trims to "chn" and matches the entry whose
            // three-letter code is "CHN".
            if (key.equalsIgnoreCase(country.geteChart2()) || key.equalsIgnoreCase(country.geteChart3())) {
                return country;
            }
        }
        return null;
    }

    /**
     * 按中文或英文名称查找（英文不区分大小写，忽略首尾空白），找不到为null
     */
    public CountryISOCode getCountryInfoByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        for (CountryISOCode country : countries) {
            if (key.equals(country.getCnName()) || key.equalsIgnoreCase(country.getEnName())) {
                return country;
            }
        }
        return null;
    }
}
