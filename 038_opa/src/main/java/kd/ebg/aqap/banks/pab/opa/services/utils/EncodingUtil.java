/*
 * Converts between bytes and text with a named charset. An unknown charset name or any other
 * failure is rethrown as a business exception naming the charset and the cause. BytesReaderHelper
 * decodes each of its fields through decode.
 */
package kd.ebg.aqap.banks.pab.opa.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 按指定字符集在字节与文本之间转换，失败时抛出说明字符集和原因的业务异常
 */
public class EncodingUtil {

    public static String decode(byte[] src, String costCharset) {
        try {
            // A null array or null charset name throws inside the try, so it is reported as a
            // decoding failure like an unsupported name.
            return new String(src, costCharset);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解码成%1$s字符集类型字符失败:%2$s", "EncodingUtil_0", "ebg-aqap-banks-pab-opa", new Object[0]), costCharset, e.getMessage()), e);
        }
    }

    public static byte[] encode(String src, String costCharset) {
        try {
            // A null src or charset name throws here too and is wrapped as an encoding failure.
            return src.getBytes(costCharset);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("编码成%1$s字符集类型字节失败:%2$s", "EncodingUtil_1", "ebg-aqap-banks-pab-opa", new Object[0]), costCharset, e.getMessage()), e);
        }
    }
}
