/*
 * Static helpers convert between strings and bytes in a charset named by the caller and log each
 * success. Any failure, such as an unsupported charset name, is turned into an EBServiceException
 * with a localized message that keeps the cause.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

public class EncodingUtil {
    private final static EBGLogger logger = EBGLogger.getInstance().getLogger(EncodingUtil.class);
    /**
     * 字节码解码成指定字符集字符
     */
    public static String decode(byte[] bytes, String encoding) throws EBServiceException {
        String result = "";
        try {
            result = new String(bytes, encoding);
            logger.info("解码成" + encoding + "字符集类型字符成功");
        } catch (Exception e) {
            EBServiceException ex = EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解码成 %1$s字符集类型字符失败:%2$s", "EncodingUtil_4", "ebg-aqap-banks-nbcb-dc", new Object[0])
                    , encoding, e.getMessage()), e);
            logger.error("", ex);
            throw ex;
        }
        // The decoded text is trimmed, so leading and trailing whitespace in the bytes is lost.
        return result.trim();
    }

    /**
     * 指定字符集字符编码成字节
     */
    public static byte[] encode(String text, String encoding) throws EBServiceException {
        byte[] bytes = new byte[0];
        try {
            // A null text throws inside the try and is reported as an encoding failure, in the
            // same way as a bad charset name.
            bytes = text.getBytes(encoding);
            logger.info("编码成" + encoding + "字符集类型字节成功");

        } catch (Exception e) {
            EBServiceException ex = EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("编码成%1$s字符集类型字节失败:%2$s", "EncodingUtil_5", "ebg-aqap-banks-nbcb-dc", new Object[0])
                    , encoding, e.getMessage()), e);
            logger.error("", ex);
            throw ex;
        }
        return bytes;
    }


}
