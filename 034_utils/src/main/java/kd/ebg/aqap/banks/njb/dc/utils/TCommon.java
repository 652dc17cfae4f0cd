/*
 * Frames and unframes messages exchanged with the bank over a stream. An outgoing message is the
 * XML preceded by a "00" marker and a ten-digit byte length of marker plus XML. recvMessage reads
 * that layout back from an InputStream, and parseRecvMsg strips it from a string already received.
 * parseBankResponse turns a reply head into a BankResponse code and message. Lengths are counted
 * in the bank parameter charset when sending, and bytes are decoded with the request context
 * charset when receiving.
 */
package kd.ebg.aqap.banks.njb.dc.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class TCommon {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TCommon.class);

    /**
     * 返回合法的交易报文(带报文头)
     *
     * @param xml
     * @return
     * @throws EBServiceException
     */
    public static String createCommonMsg(String xml) throws EBServiceException {
        // 报文总长度 (xml+'00')
        int digital = 10;
        // An XML of 8 bytes gives a body of 10 bytes, so the head is the 10-character form of "10"
        // padded with '0', followed by "00" and the XML.
        String msgBody = "00" + xml;
        // Length is counted in bytes of the configured charset, so a multibyte character counts as
        // several bytes.
        int msgBodyLen = getLength(msgBody);
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        return msgHead + msgBody;
    }

    /**
     * 获取字符串字节长度，若有异常则返回0
     *
     * @param str
     * @return
     * @throws EBServiceException
     */
    public static int getLength(String str) throws EBServiceException {
        String encoding = getEncoding();
        int length = 0;
        try {
            // Any failure, such as an unknown or missing charset name, is logged with the string
            // and reported as length 0 instead of being thrown.
            length = str.getBytes(encoding).length;
        } catch (Exception e) {
            log.error("获取字符串长度出错：" + str + ", encoding:" + encoding + e.toString());
        }
        return length;
    }

    /**
     * 将字符串格式化为定长，长度不足则前面补字符'0'
     *
     * @param msgLen
     * @param len
     * @return
     */
    public static String formatLen(String msgLen, int len) {

        try {
            // Passes '0' as the pad character and the bank charset to StringFormater. On any
            // exception the result is the empty string, which leaves the message with no length
            // head.
            return StringFormater.formatLen(msgLen, len, true, '0', getEncoding());
        } catch (Exception e) {
            log.error("格式化字符串出错。" + e);
            return "";
        }
    }

    public static String getEncoding() throws EBServiceException {
        // Reads the bank parameter "charset", a different source from
        // RequestContextUtils.getCharset, which recvMessage uses.
        return RequestContextUtils.getBankParameterValue("charset");
    }

    /**
     * 读指定长度的byte流，不足时，未读到的部分为0
     *
     * @param dis
     * @param length
     * @return byte数组
     * @throws EBServiceException
     */
    private static byte[] read(DataInputStream dis, int length) throws EBServiceException {
        // byte数组初始化时，若未给出初值，则初值为0
        byte[] bytes = new byte[length];
        try {
            int result = 0;
            int n;
            // Keeps reading until length bytes arrive or read returns 0 or -1. A stream read may
            // return fewer bytes than asked for, so one call cannot be relied on to fill the
            // frame.
            while (result < length && (n = dis.read(bytes, result, length - result)) > 0) {
                result += n;
            }
            // A short read is only logged. The unread tail stays as zero bytes and the array is
            // still returned.
            if ((result - length) != 0) {
                log.info("目标读取长度:" + length + ", 实际读取长度:" + result);
            }
            return bytes;
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("读取流失败,IOException", "TCommon_0", "ebg-aqap-banks-njb-dc", new Object[0]), e);
        }
    }

    /**
     * 读取指定长度内容
     *
     * @param dis
     * @param length
     * @param encoding
     * @return 去空格的读取内容
     * @throws EBServiceException
     */
    private static String read2String(DataInputStream dis, int length, String encoding) throws EBServiceException {
        try {
            String str = new String(read(dis, length), encoding);
            if (StringUtils.isEmpty(str)) {
                str = "";
            } else {
                // trim also removes any zero bytes left by a short read, because it strips every
                // character up to U+0020.
                str = str.trim();
            }
            return str;
        } catch (EBServiceException ex) {
            // Rethrown unchanged, so a read failure keeps its own message instead of being wrapped
            // again.
            throw ex;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持%s字符编码", "TCommon_6", "ebg-aqap-banks-njb-dc", new Object[0]), encoding), e);
        }
    }

    /**
     * 从流中提取返回信息
     *
     * @param inputStream
     * @return 真实内容
     * @throws EBServiceException
     */
    public static String recvMessage(InputStream inputStream) throws EBServiceException {
        String charset = RequestContextUtils.getCharset();
        String encoding, length;

        encoding = charset;
        //结果str
        String result = "";
        try {
            DataInputStream dis = new DataInputStream(inputStream);
            // Reads a 10-byte length, then the 2-byte marker, then len - 2 body bytes. A head of
            // "0000000010" leads to 2 marker bytes and 8 body bytes, matching the framing
            // createCommonMsg builds.
            length = read2String(dis, 10, encoding);
            int len = Integer.parseInt(length);
            String str = read2String(dis, 2, encoding);
            result = read2String(dis, len - 2, encoding);
            log.info("##接收报文长度：" + length + ", 报体前两字节：" + str + ", 报体内容：" + result);
        } catch (Exception e) {
            // Any failure becomes a service exception carrying the original message, including a
            // non-numeric length or a length below 2 that makes the array size negative.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("接收数据异常%s", "TCommon_7", "ebg-aqap-banks-njb-dc", new Object[0]), e.getMessage()), e);
        }
        return result;
    }

    /**
     * 拆分响应结果
     *
     * @param input
     * @return
     */
    public static String parseRecvMsg(String input) {
        log.info("###recv data：" + input);
        String result = "";
        if (!StringUtils.isEmpty(input)) {
            // Drops the first 12 characters, which are the ten-digit length and the "00" marker.
            // Null or empty input gives "", while non-empty input shorter than 12 characters
            // throws StringIndexOutOfBoundsException.
            result = input.substring(12);
        }
        return result;
    }

    public static BankResponse parseBankResponse(Element head) throws EBServiceException {
        BankResponse response = new BankResponse();
        //解析结果标志
        String succ_flag = head.getChildTextTrim("succ_flag");
        String ret_code = head.getChildTextTrim("ret_code");
        String ret_info = head.getChildTextTrim("ret_info");
        String ext_info = head.getChildTextTrim("ext_info");
        String responseMessage = String.format(ResManager.loadKDString("银行返回信息：%s", "TCommon_8", "ebg-aqap-banks-njb-dc", new Object[0]), ret_info);
        // ext_info is appended only when non-empty, while ret_info is inserted even when missing
        // and then shows as "null".
        if (!StringUtils.isEmpty(ext_info)) {
            responseMessage += String.format(ResManager.loadKDString("；银行返回附加信息：%s", "TCommon_9", "ebg-aqap-banks-njb-dc", new Object[0]), ext_info);
        }
        // succ_flag and ret_code are joined with "_", so "S" and "E01" give "S_E01". A missing
        // element appears as "null" in that code.
        response.setResponseCode(succ_flag + "_" + ret_code);
        response.setResponseMessage(responseMessage);
        return response;
    }
}
