/*
 * True for null or a zero-length string; " " is not empty.
 */
package kd.ebg.aqap.formplugin.util;

/**
 * 表单插件的字符串工具
 */
public class StringUtils {
    /**
     * null或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
