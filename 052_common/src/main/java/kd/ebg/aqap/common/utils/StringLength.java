/*
 * Measures text in encoded bytes, and pads or cuts text to a fixed character width, as needed for
 * fixed-length fields.
 */
package kd.ebg.aqap.common.utils;

import java.io.UnsupportedEncodingException;

import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 字符串长度工具
 */
public class StringLength {

    private StringLength() {
    }

    /**
     * 按字符集编码后的字节数，例如 "中a" 在 GBK 下为 3、在 UTF-8 下为 4；null 为 0，不支持的字符集抛出业务异常
     */
    public static int getLength4DataWithEncoding(String data, String encoding) {
        if (data == null) {
            return 0;
        }
        try {
            return data.getBytes(encoding).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 补齐到固定长度：不足时用 fill 补在右边（right 为 true）或左边，例如 ("93015", "0", 6, false) 为
     * "093015"；超长时截取前 length 个字符；null 按空串处理
     */
    public static String fixed(String str, String fill, int length, boolean right) {
        String value = str == null ? "" : str;
        if (value.length() >= length) {
            // Cutting happens before fill is checked, so an empty fill is an error only when
            // padding is needed.
            return value.substring(0, length);
        }
        if (fill == null || fill.isEmpty()) {
            throw new IllegalArgumentException("fill must not be empty");
        }
        StringBuilder padding = new StringBuilder(length);
        // fill may be several characters, so the loop can overshoot and the padding is then cut to
        // the exact gap; e.g. ("7", "ab", 4, true) builds "abab", keeps "aba" and returns "7aba".
        while (padding.length() < length - value.length()) {
            padding.append(fill);
        }
        String pad = padding.substring(0, length - value.length());
        return right ? value + pad : pad + value;
    }
}
