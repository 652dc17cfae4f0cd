/*
 * Converts between byte arrays and strings in a caller-named charset, turning any conversion
 * failure, such as an unknown charset name, into a service exception whose localized message
 * carries the charset and cause.
 */
package kd.ebg.aqap.banks.pab.dc.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

public class EncodingUtil {

    public EncodingUtil() {
    }

    public static String decode(byte[] src, String costCharset) {
        // The empty default is never returned, because every failure throws.
        String data = "";
        try {
            data = new String(src, costCharset);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("解码成%1$s字符集类型字符失败:%2$s", "EncodingUtil_4", "ebg-aqap-banks-pab-dc", new Object[0]), costCharset, e.getMessage());
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }

        return data;
    }

    public static byte[] encode(String src, String costCharset) {
        byte[] data = new byte[0];

        try {
            // A null src also fails inside the try, so it gets wrapped too.
            data = src.getBytes(costCharset);
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("编码成%1$s字符集类型字节失败:%2$s", "EncodingUtil_5", "ebg-aqap-banks-pab-dc", new Object[0]), costCharset, e.getMessage());
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }

        return data;
    }
}
