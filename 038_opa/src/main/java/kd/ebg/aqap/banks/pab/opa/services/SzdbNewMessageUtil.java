/*
 * Maps a Java charset name to the two-digit encoding code the message header carries, and raises a
 * business exception for any name outside the four groups.
 */
package kd.ebg.aqap.banks.pab.opa.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 平安银行报文头中的取值
 */
public class SzdbNewMessageUtil {

    /**
     * 报文头"报文编码"字段（2 位）：01 GBK，02 UTF-8，03 UNICODE，04 ISO-8859-1
     */
    public static String getCharsetParameterValue(String charset) {
        // A null name becomes empty and falls through to the exception. Trimming and upper-casing
        // make " gb18030 " map to 01.
        String name = charset == null ? "" : charset.trim().toUpperCase();
        if ("GBK".equals(name) || "GB2312".equals(name) || "GB18030".equals(name)) {
            return "01";
        } else if ("UTF-8".equals(name) || "UTF8".equals(name)) {
            return "02";
        } else if ("UNICODE".equals(name) || "UTF-16".equals(name)) {
            return "03";
        } else if ("ISO-8859-1".equals(name) || "ISO8859-1".equals(name)) {
            return "04";
        }
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("平安银行不支持的报文字符集：%s", "SzdbNewMessageUtil_0", "ebg-aqap-banks-pab-opa", new Object[0]), charset));
    }
}
