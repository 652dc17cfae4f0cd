/*
 * Builds and reads the length-prefixed frames exchanged with the bank: a ten-character length
 * header, then a two-character prefix, then the XML body. createCommonMsg measures the body in
 * bytes of the bank parameter "charset" and pads that count into the header, while recvMessage
 * reads the same layout from a stream using the request charset. The sending helpers log failures
 * and fall back to 0 or an empty string, whereas stream reads raise service exceptions.
 */
package kd.ebg.aqap.banks.tccb.dc.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class
TCommon {

    static EBGLogger log = EBGLogger.getInstance().getLogger(TCommon.class);

    /**
     * 组装通用消息头消息
     */
    public static String createCommonMsg(String xml) {
        // 长度头位数
        int digital = 10;
        // 组装通信报文
        String msgBody = "00" + xml;
        // 取消息体字节长度
        int msgBodyLen = getLength(msgBody);
        // 格式化为10位长度头
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        // Example: xml "<a/>" gives body "00<a/>", six bytes in a single-byte charset, so the
        // header is "6" padded with spaces to ten characters.
        return msgHead + msgBody;
    }


    /**
     * 返回消息中包含字节个数
     * @param str 字符串
     */
    public static int getLength(String str) {
        String encoding = getEncoding();
        try {
            // Counts encoded bytes rather than characters, so a multibyte character adds more than
            // one to the header value.
            return str.getBytes(encoding).length;
        } catch (Exception e) {
            log.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
            // On failure the header will carry 0; an empty encoding from getEncoding also ends
            // here, because getBytes rejects it.
            return 0;
        }

    }

    /**
     * 格式化字符串长度
     * @param msgLen 字符串
     * @param len 格式化成该长度字节数
     */
    public static String formatLen(String msgLen, int len) {
        try {
            // The false flag and the space pad character are passed straight to StringFormater; an
            // empty result leaves the frame without a header.
            return StringFormater.formatLen(msgLen, len, false, ' ', getEncoding());
        } catch (Exception e) {
            log.error("格式化字符串出错。", e);
            return "";
        }
    }

    public static String getEncoding() {
        try {
            return RequestContextUtils.getBankParameterValue("charset");
        } catch (Exception e) {
            log.error("获取字符集报错", e);
            return "";
        }
    }

    /**
     * 读取指定字节
     *
     * @param length 长度
     */
    private static byte[] read(DataInputStream dis, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("length:" + length);
        }
        // The buffer is capped at 8192 bytes, so a large declared length does not allocate
        // everything up front; the output stream grows as chunks arrive.
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        try {
            int result = 0;
            while (result < length) {
                // Each read asks only for the bytes still missing, so it never consumes data past
                // the requested field.
                int n = dis.read(buffer, 0, Math.min(buffer.length, length - result));
                // End of stream stops the loop early, and the shorter array is returned after the
                // mismatch is logged.
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                result += n;
            }
            if (result - length != 0) {
                log.info("目标读取长度:" + length + ", 实际读取长度:" + result);
            }

        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取流失败,IOException%1$s", "TCommon_5", "ebg-aqap-banks-tccb-dc", new Object[0]), e.getMessage()), e);
        }
        return out.toByteArray();
    }

    /**
     * 读取指定字节，并指定编码，返回string
     *
     * @param length 长度
     * @param encoding 编码
     */
    private static String read2String(DataInputStream dis, int length, String encoding) {
        try {
            String str = new String(read(dis, length), encoding);
            if (StringUtils.isEmpty(str)) {
                str = "";
            } else {
                // Trimming removes the space padding from the length header so that
                // Integer.parseInt accepts it.
                str = str.trim();
            }
            return str;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持%1$s字符编码", "TCommon_6", "ebg-aqap-banks-tccb-dc", new Object[0]), encoding), e);
        }
    }

    /**
     * 从银行端接收回来的数据，先读取10位长度的报文长度，再读取报体前两个字节，最后读取内容
     *
     * @param inputStream 输入流
     */
    public static String recvMessage(InputStream inputStream) {
        String encoding = RequestContextUtils.getCharset();
        try {
            DataInputStream dis = new DataInputStream(inputStream);
            String length = read2String(dis, 10, encoding);
            // A non-numeric header throws NumberFormatException, which the catch below wraps as a
            // service exception.
            int len = Integer.parseInt(length);
            // The declared length includes the two prefix bytes, so anything below 2 leaves no
            // room for them.
            if (len < 2) {
                throw new IllegalArgumentException("报文长度非法：" + length);
            }
            String str = read2String(dis, 2, encoding);
            // Example: header "0000000006" reads two prefix bytes and then the remaining four as
            // the XML body.
            String xmlString = read2String(dis, len - 2, encoding);
            log.info("##接收报文长度：" + length + ", 报体前两字节：" + str + ", 报体内容：" + xmlString);
            return xmlString;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("接收数据异常%1$s", "TCommon_7", "ebg-aqap-banks-tccb-dc", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 返回报文去掉前12个字符
     */
    public static String parseRecvMsg(String input) {
        log.info("###recv data：" + input);
        if (!StringUtils.isEmpty(input)) {
            // Drops the ten-character header and the two-character prefix; any non-empty input
            // shorter than 12 characters makes substring throw.
            return input.substring(12);
        } else {
            return "";
        }
    }


    /**
     * Copies the trimmed respondCode text into the response code, and wraps the respondInfo text
     * in a localized message template.
     */
    public static BankResponse parseBankResponse(Element head) {
        BankResponse response = new BankResponse();
        String respondCode = head.getChildTextTrim("respondCode");
        String respondInfo = head.getChildTextTrim("respondInfo");
        String responseMessage = String.format(ResManager.loadKDString("银行返回信息：%1$s", "TCommon_8", "ebg-aqap-banks-tccb-dc", new Object[0]), respondInfo);
        response.setResponseCode(respondCode);
        response.setResponseMessage(responseMessage);
        return response;
    }
}
