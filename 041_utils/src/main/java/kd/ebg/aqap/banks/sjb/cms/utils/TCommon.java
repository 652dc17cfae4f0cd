/*
 * Frames and unframes messages that carry a byte-length header. createCommonMsg puts "00" in front
 * of the XML and writes the body's byte length, measured in the bank parameter charset, into a
 * 10-character field at the front. recvMessage reads the same layout back from a stream through
 * read2String and read, and parseRecvMsg strips that 12-character prefix from a string already
 * received. parseBankResponse builds a BankResponse from the succ_flag, ret_code, ret_info and
 * ext_info children of a reply head. The charset comes from the request context, so that context
 * must be available.
 */
package kd.ebg.aqap.banks.sjb.cms.utils;

import java.io.ByteArrayOutputStream;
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
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TCommon.class);

    /**
     * Caps both the chunk size of each read and the initial capacity of the output buffer in read.
     */
    private static final int READ_BUFFER_SIZE = 8192;

    /**
     * Example: for xml "<a/>" (4 ASCII bytes) the body is "00<a/>", which is 6 bytes, so "6" is
     * formatted to a width of 10 with spaces and placed ahead of the body.
     */
    public static String createCommonMsg(String xml) throws EBServiceException {
        int digital = 10;
        String msgBody = "00" + xml;
        int msgBodyLen = getLength(msgBody);

        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        return msgHead + msgBody;
    }

    /**
     * getEncoding is called outside the try, so its exception propagates. An encoding that cannot
     * be used is logged and yields 0 instead of failing.
     */
    public static int getLength(String str) throws EBServiceException {
        String encoding = getEncoding();
        try {
            return str.getBytes(encoding).length;
        } catch (Exception e) {
            logger.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
            return 0;
        }
    }

    /**
     * On a formatting error this returns an empty string, so the message would have no header
     * field.
     */
    public static String formatLen(String msgLen, int len) {
        try {
            return StringFormater.formatLen(msgLen, len, false, ' ', getEncoding());
        } catch (Exception e) {
            logger.error("格式化字符串出错。", e);
            return "";
        }
    }

    public static String getEncoding()
            throws EBServiceException {
        return RequestContextUtils.getBankParameterValue("charset");
    }

    /**
     * 从输入流中读取指定长度的数据
     *
     * @param dis
     *         输入流
     * @param length
     *         指定长度
     */
    private static byte[] read(DataInputStream dis, int length) throws EBServiceException {
        // The initial capacity is clamped to 0..8192, so a negative length does not break the
        // constructor before the check below.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(Math.max(length, 0), READ_BUFFER_SIZE));
        try {
            if (length < 0) {
                throw new IOException("invalid length: " + length);
            }
            byte[] buffer = new byte[Math.min(length, READ_BUFFER_SIZE)];
            int result = 0;
            // Stops early at end of stream. The shorter result is then returned rather than
            // rejected, and only the mismatch is logged. A length of 0 skips the loop and returns
            // an empty array.
            while (result < length) {
                int n = dis.read(buffer, 0, Math.min(buffer.length, length - result));
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                result += n;
            }
            if (result - length != 0) {
                logger.info("目标读取长度:" + length + ", 实际读取长度:" + result);
            }
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取流失败,IOException:%s", "TCommon_6", "ebg-aqap-banks-sjb-cms", new Object[0]),
                    new Object[]{e.getMessage()}), e);
        }
        return out.toByteArray();
    }

    private static String read2String(DataInputStream dis, int length, String encoding)
            throws EBServiceException {
        String str;
        try {
            str = new String(read(dis, length), encoding);
            // Null or empty decoded text becomes "". Otherwise the text is trimmed, which also
            // strips the header's padding spaces before parseInt.
            if (StringUtils.isEmpty(str))
                str = "";
            else {
                str = str.trim();
            }
        } catch (EBServiceException ex) {
            // Rethrown unchanged so that read's own error is not reported as a charset error.
            throw ex;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持%s字符编码", "TCommon_7", "ebg-aqap-banks-sjb-cms", new Object[0]), new Object[]{encoding}), e);
        }
        return str;
    }

    public static String recvMessage(InputStream inputStream)
            throws EBServiceException {
        // Uses RequestContextUtils.getCharset here, whereas the length on the sending side is
        // measured with the bank parameter charset.
        String encoding = RequestContextUtils.getCharset();
        try {
            DataInputStream dis = new DataInputStream(inputStream);
            String length = read2String(dis, 10, encoding);
            // The header counts the two prefix bytes, so a header of 6 leads to 2 prefix bytes and
            // then 4 body bytes. A non-numeric header or a value below 2 ends in the
            // receive-failure exception.
            int len = Integer.parseInt(length);
            String str = read2String(dis, 2, encoding);
            String xmlString = read2String(dis, len - 2, encoding);
            logger.info("##接收报文长度：" + length + ", 报体前两字节：" + str + ", 报体内容：" + xmlString);
            return xmlString;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("接收数据异常%s", "TCommon_8", "ebg-aqap-banks-sjb-cms", new Object[0]),
                    new Object[]{e.getMessage()}), e);
        }
    }

    public static String parseRecvMsg(String input) {
        logger.info("###recv data：" + input);
        if (!StringUtils.isEmpty(input)) {
            // Drops the 10-character length field and the 2-character prefix. Non-empty input
            // shorter than 12 characters makes substring throw.
            return input.substring(12);
        }
        return "";
    }

    public static BankResponse parseBankResponse(Element head) throws EBServiceException {
        BankResponse response = new BankResponse();
        // JDOM's getChildTextTrim gives null for a missing child, which would appear as "null" in
        // the code and message below.
        String succ_flag = head.getChildTextTrim("succ_flag");
        String ret_code = head.getChildTextTrim("ret_code");
        String ret_info = head.getChildTextTrim("ret_info");
        String ext_info = head.getChildTextTrim("ext_info");

        String responseMessage = String.format(ResManager.loadKDString("银行返回信息：%s", "TCommon_9", "ebg-aqap-banks-sjb-cms", new Object[0]), new Object[]{ret_info});
        if (!StringUtils.isEmpty(ext_info)) {
            responseMessage +=
                    String.format(ResManager.loadKDString("；银行返回附加信息：%s", "TCommon_10", "ebg-aqap-banks-sjb-cms", new Object[0]), new Object[]{ext_info});
        }
        // The code joins the success flag and the return code with an underscore, so S and 0000
        // give S_0000.
        response.setResponseCode(succ_flag + "_" + ret_code);
        response.setResponseMessage(responseMessage);
        return response;
    }
}
