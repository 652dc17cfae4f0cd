/*
 * String helpers for front-end messages: an emptiness test and byte decoding with either a named
 * charset or the platform default charset.
 */
package kd.ebg.aqap.common.front.api.boot.utils;

import java.nio.charset.Charset;

/**
 * 前置机报文字符串工具类
 */
public class StringUtils {

    /**
     * Null or "" only; whitespace is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 按指定字符集把报文字节转成字符串
     */
    public static String bytes2String(byte[] bytes, String charsetName) {
        // Malformed bytes are replaced rather than rejected, as String's constructor does with a
        // Charset.
        return new String(bytes, Charset.forName(charsetName));
    }

    /**
     * 按平台默认字符集转换，用于日志中的少量字节
     */
    public static String byte2String(byte[] bytes) {
        // The result depends on the JVM default charset, so the same bytes may decode differently
        // on another machine.
        return new String(bytes, Charset.defaultCharset());
    }
}
