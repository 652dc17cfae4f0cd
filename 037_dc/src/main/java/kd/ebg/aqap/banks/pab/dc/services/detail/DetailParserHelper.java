/*
 * Pulls a bill number and an acceptor name out of free-text purpose with two regexes. Each lookup
 * returns the first captured group, or an empty string for null, empty or unmatched text.
 */
package kd.ebg.aqap.banks.pab.dc.services.detail;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从明细的用途（Purpose）中取票据信息：票据号与承兑人名称，供票据类明细记入凭证号和承兑人
 * 用途中按"票据号：xxx"、"承兑人：xxx"的形式书写（冒号可全角或半角，字段之间以空白、逗号或分号分隔）
 */
public class DetailParserHelper {

    /**
     * Accepts 票据号 or 票据号码, a half- or full-width colon and optional spaces. The number stops at
     * the first non-alphanumeric character, so "票据号：AB12-3" yields AB12.
     */
    private static final Pattern BILL_NO = Pattern.compile("票据(?:号码|号)\\s*[:：]\\s*([0-9A-Za-z]+)");

    /**
     * The name runs up to the next comma, semicolon (either width) or whitespace, so
     * "承兑人：甲公司，票据号：1" yields 甲公司.
     */
    private static final Pattern BILL_ACC_NAME = Pattern.compile("承兑人(?:名称|户名)?\\s*[:：]\\s*([^,，;；\\s]+)");

    /**
     * 票据号，没有时为空串
     */
    public static String getBillNo(String purpose) {
        return find(BILL_NO, purpose);
    }

    /**
     * 承兑人名称，没有时为空串
     */
    public static String getBillAccName(String purpose) {
        return find(BILL_ACC_NAME, purpose);
    }

    private static String find(Pattern pattern, String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher matcher = pattern.matcher(text);
        // Only the first match counts, and later occurrences in the same text are ignored.
        return matcher.find() ? matcher.group(1) : "";
    }

    private DetailParserHelper() {
    }
}
