package kd.ebg.aqap.common.core.utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.utils.StrUtil;

/**
 * 字符串工具类
 * 报文拆分、按字节截取、字节与字符串互转
 */
public class StringUtils {

    /**
     * Null or "" only; whitespace is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * True when the text is one or more of the digits 0-9, e.g. "042"; null, "" and "-1" are not.
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Only ASCII digits pass. Signs, spaces, decimal points and full-width digits fail.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Null-safe: two nulls are equal, a null and a text are not.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    /**
     * 去掉首尾空白，null 返回 ""
     */
    public static String trim(String str) {
        // Never returns null.
        return str == null ? "" : str.trim();
    }

    /**
     * 按分隔串拆分报文
     * The separator is literal text, not a regex, and every field is kept, empty ones included,
     * so fields keep their positions: "a||b|" split on "|" gives [a, , b, ]. Null gives null and
     * "" gives an empty array.
     */
    public static String[] split(String str, String separator) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return new String[0];
        }
        List<String> fields = new ArrayList<>(16);
        int start = 0;
        int index;
        // indexOf matches literally, so separators such as "|" or "." need no escaping.
        while ((index = str.indexOf(separator, start)) >= 0) {
            fields.add(str.substring(start, index));
            // Skip past the whole separator, so separators of several characters work.
            start = index + separator.length();
        }
        // The rest after the last separator is always added, which keeps a trailing empty field.
        fields.add(str.substring(start));
        return fields.toArray(new String[0]);
    }

    public static String[] split(String str, char separator) {
        return split(str, String.valueOf(separator));
    }

    /**
     * 用空格连接，如银行返回码和返回信息；null 和空串跳过
     */
    public static String catWithSpace(String... strs) {
        return StrUtil.join(" ", strs);
    }

    /**
     * 按字符集截取不超过 byteLength 个字节，不截断汉字
     * For example "付款用途" in GBK (2 bytes each) cut to 5 bytes gives "付款". Null gives "";
     * an empty charset means the platform default.
     */
    public static String substringChinese(String str, String charsetName, int byteLength) {
        if (str == null) {
            return "";
        }
        // Charset.forName throws for an unknown or malformed charset name.
        Charset charset = isEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
        int length = 0;
        int end = 0;
        while (end < str.length()) {
            // Steps by code point, so a surrogate pair is never split.
            int next = str.offsetByCodePoints(end, 1);
            // Each character is encoded on its own, and the count is the sum of their byte sizes.
            length += str.substring(end, next).getBytes(charset).length;
            // Stop before the first character that would pass the limit. A byteLength of zero or
            // less gives "".
            if (length > byteLength) {
                break;
            }
            end = next;
        }
        return str.substring(0, end);
    }

    /**
     * 字节转字符串，使用平台默认字符集
     */
    public static String byteToString(byte[] bytes) {
        // The result depends on the server's default charset. Use the overload when the message
        // charset is known.
        return new String(bytes, Charset.defaultCharset());
    }

    public static String byteToString(byte[] bytes, String charsetName) {
        return new String(bytes, Charset.forName(charsetName));
    }
}
