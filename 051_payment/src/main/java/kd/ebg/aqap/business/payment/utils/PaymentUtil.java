/*
 * Message-building helpers that copy the bank batch or detail serial number into a payment's flag
 * id, for one payment or for each in a list or array. They also cut a string to a byte budget,
 * keeping either its start or its end.
 */
package kd.ebg.aqap.business.payment.utils;

import java.nio.charset.Charset;
import java.util.List;

import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款报文工具
 */
public final class PaymentUtil {

    private PaymentUtil() {
    }

    /**
     * 报文中放入了金蝶标识时调用：记录标识用的是银行批次流水号，之后按它匹配交易明细
     */
    public static void setKdFlagIDByBankBatchSeqID(PaymentInfo paymentInfo) {
        // A null batch id leaves the flag id null.
        paymentInfo.setKdFlagID(paymentInfo.getBankBatchSeqID());
    }

    public static void setKdFlagIDByBankBatchSeqID(List<PaymentInfo> paymentInfos) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            setKdFlagIDByBankBatchSeqID(paymentInfo);
        }
    }

    /**
     * 报文中放入了金蝶标识时调用：记录标识用的是银行明细流水号，之后按它匹配交易明细
     */
    public static void setKdFlagIDByBankDetailSeqID(PaymentInfo paymentInfo) {
        paymentInfo.setKdFlagID(paymentInfo.getBankDetailSeqID());
    }

    public static void setKdFlagIDByBankDetailSeqID(List<PaymentInfo> paymentInfos) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            setKdFlagIDByBankDetailSeqID(paymentInfo);
        }
    }

    public static void setKdFlagIDByBankDetailSeqID(PaymentInfo[] paymentInfos) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            setKdFlagIDByBankDetailSeqID(paymentInfo);
        }
    }

    /**
     * 按字符集截取不超过 byteLength 个字节，不截断汉字；null 得到 ""
     * fromEnd 为 false 时保留开头，为 true 时保留结尾。例如 "付款用途" 按 GBK 取 5 个字节，
     * 保留开头为 "付款"，保留结尾为 "用途"
     */
    public static String substringChinese(boolean fromEnd, String str, int byteLength, String charsetName) {
        if (!fromEnd) {
            return StringUtils.substringChinese(str, charsetName, byteLength);
        }
        if (str == null) {
            return "";
        }
        // A null or empty charset name uses the platform default; an unknown name makes
        // Charset.forName throw.
        Charset charset = StringUtils.isEmpty(charsetName) ? Charset.defaultCharset() : Charset.forName(charsetName);
        int length = 0;
        int begin = str.length();
        // Walks back one code point at a time so surrogate pairs are never split, adding each
        // character's encoded length and stopping before the total passes byteLength. Trace for
        // "付款用途" in GBK with 5 bytes: 途 gives 2, 用 gives 4, 款 would make 6, so begin stays at 2.
        while (begin > 0) {
            int previous = str.offsetByCodePoints(begin, -1);
            length += str.substring(previous, begin).getBytes(charset).length;
            if (length > byteLength) {
                break;
            }
            begin = previous;
        }
        // With byteLength 0 or less nothing fits, and the result is empty; an empty input also
        // returns empty.
        return str.substring(begin);
    }
}
