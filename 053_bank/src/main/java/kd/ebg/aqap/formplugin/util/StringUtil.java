/*
 * Tells whether a string is non-null and not blank after trimming.
 */
package kd.ebg.aqap.formplugin.util;

/**
 * 表单插件的字符串判断
 */
public class StringUtil {
    /**
     * 非null且去掉空白后不为空
     */
    public static boolean isNotNil(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
