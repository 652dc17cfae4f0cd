/*
 * Converts between bytes and strings in a named character set, logging each success and wrapping
 * any failure, such as an unknown charset name, in a service exception.
 */
package kd.ebg.aqap.banks.gzcb.dc.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 按指定字符集进行编解码
 */
public class EncodingUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(EncodingUtil.class);

    /**
     * <p>解码</p>
     */
    public static String decode(byte[] data, String encoding) {
        String str;
        try {
            // An unsupported charset name raises UnsupportedEncodingException, which is caught
            // below and rethrown with the name and the cause message.
            str = new String(data, encoding);

            logger.info("解码成" + encoding + "字符集类型字符成功");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("解码成%s",
                    "EncodingUtil_2", "ebg-aqap-banks-gzcb-dc"), encoding)
                    + String.format(ResManager.loadKDString("字符集类型字符失败:%s",
                    "EncodingUtil_3", "ebg-aqap-banks-gzcb-dc"), e.getMessage()), e);
        }
        // Trimming drops leading and trailing whitespace and control characters, so padding around
        // a decoded message never reaches the caller.
        return str.trim();
    }

    /**
     * <p>编码</p>
     */
    public static byte[] encode(String data, String encoding) {
        try {
            byte[] byteArr = data.getBytes(encoding);
            logger.info("编码成" + encoding + "字符集类型字节成功");
            return byteArr;
        } catch (Exception e) {
            logger.info("编码成" + encoding + "字符集类型字节失败" + e.getMessage());
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
