/*
 * Strips layout whitespace from message text. Line breaks and tabs are deleted first. Whitespace
 * runs between adjacent tags then collapse to "><", and the ends are trimmed.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import java.util.regex.Pattern;

/**
 * 桂林银行报文的字符串处理。请求报文在签名前和发送前都经 replaceBlank 去掉空白，签名的内容与发出的内容一致。
 */
public class GLBStringUtils {

    /**
     * 换行、回车、制表符
     */
    private static final Pattern LINE_BREAKS = Pattern.compile("[\r\n\t]");

    /**
     * 标签之间的空白（如格式化输出的缩进）
     */
    private static final Pattern BETWEEN_TAGS = Pattern.compile(">\\s+<");

    private GLBStringUtils() {
    }

    /**
     * 去除空白字符：去掉所有换行、回车、制表符，以及标签之间的空白；节点值内部的空格（如户名中的空格）保留。
     * null 原样返回。
     *
     * @param str 报文片段
     * @return 去除空白后的报文片段
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return null;
        }
        String result = LINE_BREAKS.matcher(str).replaceAll("");
        // Example: "<a>\n  <b>x y</b>" becomes "<a>  <b>x y</b>" and then "<a><b>x y</b>", so the
        // space inside "x y" survives.
        return BETWEEN_TAGS.matcher(result).replaceAll("><").trim();
    }
}
