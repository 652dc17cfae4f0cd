/*
 * Fits a string to a fixed byte length. If the byte length already matches, the string is returned
 * as is. Longer input is cut to its first length bytes and decoded back. Shorter input is padded
 * with the pad character on the left or right. The first overload counts bytes in the platform
 * default charset, the second in the named charset.
 */
package kd.ebg.aqap.common.core.utils;

import java.io.UnsupportedEncodingException;

public class StringFormater {

    /**
     * 按照规定的长度格式化字符串，可以是右向，可以左向。如果实际的长度小于格式长度的，使用pad的字符填理
     *
     * @param str     输入的字符串
     * @param length  格式的长度
     * @param padLeft 如果实际长度小格式长度，是否左向填理
     * @param pad     填理的字符
     *
     * @return
     */
    public static String formatLen(String str, int length, boolean padLeft, char pad) {

        String newStr;
        if (str == null) {
            str = "";
        }
        // The length is measured in bytes, not chars, so a non-ASCII character can count as more
        // than one.
        int oldLength = str.getBytes().length;

        if (oldLength == length) {
            newStr = str;
        } else if (oldLength > length) {
            byte[] bytes = new byte[length];
            // Only the first length bytes are kept; for example, "abcdef" with length 4 becomes
            // "abcd".
            System.arraycopy(str.getBytes(), 0, bytes, 0, bytes.length);
            newStr = StringUtils.byteToString(bytes);
        } else {
            StringBuilder buffer = new StringBuilder();
            // size is the byte shortfall, and one pad char is appended per missing byte. For
            // example, ("42", 5, true, '0') gives size 3 and "00042", while padLeft false gives
            // "42000".
            int size = length - oldLength;
            for (int i = 0; i < size; i++) {
                buffer.append(pad);
            }
            if (padLeft) {
                newStr = buffer.append(str).toString();
            } else {
                newStr = str + new String(buffer);
            }
        }
        return newStr;
    }

    public static String formatLen(String str, int length, boolean padLeft, char pad, String charSetName)
            throws UnsupportedEncodingException {

        String newStr;
        if (str == null) {
            str = "";
        }
        // The algorithm is the same, but bytes are counted and truncated in charSetName. An
        // unknown charset name throws UnsupportedEncodingException.
        byte[] oldBytes = str.getBytes(charSetName);
        int oldLength = oldBytes.length;

        if (oldLength == length) {
            newStr = str;
        } else if (oldLength > length) {
            byte[] bytes = new byte[length];
            System.arraycopy(oldBytes, 0, bytes, 0, bytes.length);
            // The cut bytes are decoded with the same charset that was used to count them.
            newStr = StringUtils.byteToString(bytes, charSetName);
        } else {
            StringBuilder buffer = new StringBuilder();
            int size = length - oldLength;
            for (int i = 0; i < size; i++) {
                buffer.append(pad);
            }
            if (padLeft) {
                newStr = buffer.append(str).toString();
            } else {
                newStr = str + new String(buffer);
            }
        }
        return newStr;
    }

}
