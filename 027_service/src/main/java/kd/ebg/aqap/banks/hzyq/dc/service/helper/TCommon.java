/*
 * Helpers for the bank's framed message format. Outgoing messages get an eight-character
 * byte-length header, and incoming streams are read as a ten-byte length, two more bytes, then the
 * body. Lengths and padding use the bank parameter "charset" through getEncoding, while
 * recvMessage decodes with the request-context charset. parseRecvMsg cuts a twelve-character
 * prefix from text that has already been read. parseBankResponse reduces a response head to a
 * BankResponse code and message.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.helper;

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
     * 包装公共报文：8位长度头 + 报文
     *
     * @param xml 报文
     */
    public static String createCommonMsg(String xml) throws EBServiceException {
        // Example: a body that encodes to 345 bytes gets the text "345" widened to eight
        // characters with '0' fill, placed before the body. If the length cannot be computed it
        // becomes 0, and if formatting fails the header is empty; in both cases no exception is
        // raised.
        int digital = 8;
        String msgBody = xml;
        int msgBodyLen = getLength(msgBody);
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        return msgHead + msgBody;
    }
    
    /**
     * 获取字符串按银行字符集编码后的字节长度
     */
    public static int getLength(String str) throws EBServiceException {
        // Counts bytes, not characters, so multi-byte characters raise the header value. An
        // unknown charset is logged and yields 0.
        String encoding = getEncoding();
        try {
            return str.getBytes(encoding).length;
        } catch (Exception e) {
            log.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
            return 0;
        }
    }

    /**
     * 格式化长度
     */
    public static String formatLen(String msgLen, int len) {
        try {
            return StringFormater.formatLen(msgLen, len, true, '0', getEncoding());
        } catch (Exception e) {
            log.error("格式化字符串出错。", e);
        }

        return "";
    }
    
    public static String getEncoding() throws EBServiceException {
        return RequestContextUtils.getBankParameterValue("charset");

    }
    
    private static byte[] read(DataInputStream dis, int length) throws EBServiceException {
        // Allocates exactly length bytes. A negative length makes the allocation throw
        // NegativeArraySizeException, which is not wrapped here.
        byte[] bytes = new byte[length];
        try {
            // Reads until the requested number of bytes has arrived; a stream that ends early
            // fails with an IOException.
            dis.readFully(bytes);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("读取流失败,IOException %s", "TCommon_6",
                            "ebg-aqap-banks-hzyq-dc", new Object[0]), e.getMessage()), e);
        }
        return bytes;
    }

    /**
     * Service exceptions from read pass through unchanged, and only an unknown charset name
     * becomes a new service exception.
     */
    private static String read2String(DataInputStream dis, int length, String encoding)
            throws EBServiceException {
        String str;
        try {
            str = new String(read(dis, length), encoding);
            if (StringUtils.isEmpty(str)) {
                str = "";
            } else {
                // Trimming removes any padding.
                str = str.trim();
            }
        } catch (EBServiceException ex) {
            throw ex;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("不支持%s字符编码", "TCommon_7",
                            "ebg-aqap-banks-hzyq-dc", new Object[0]), encoding),
                    e);
        }

        return str;
    }

    /**
     * 从银行返回的数据流中读取响应报文
     *
     * @param inputStream
     * @return 报体内容
     */
    public static String recvMessage(InputStream inputStream) throws EBServiceException {
        String encoding = RequestContextUtils.getCharset();
        try {
            DataInputStream dis = new DataInputStream(inputStream);

            // 10字节 读取报文长度
            String length = read2String(dis, 10, encoding);

            // 报文的长度
            int len = Integer.parseInt(length);

            String str = read2String(dis, 2, encoding);

            // The declared length covers the two bytes just read plus the body, so a value of 502
            // leaves 500 bytes of XML. Because lengths are byte counts, len must be measured in
            // the request charset.
            String xmlString = read2String(dis, len - 2, encoding);

            log.info(
                    "##接收报文长度：" + length + ", 报体前两字节：" + str + ", 报体内容：" + xmlString);
            return xmlString;
        } catch (Exception e) {
            // Every failure, including a service exception from read2String, is rewrapped as a new
            // service exception carrying the original message.
            throw EBExceiptionUtil.serviceException(
                    String.format(
                            ResManager.loadKDString("接收数据异常%s", "TCommon_8",
                                    "ebg-aqap-banks-hzyq-dc", new Object[0]),
                            e.getMessage()),
                    e);
        }
    }
    
    public static String parseRecvMsg(String input) {
        // 10报文长度+报体前两字节
        log.info("###recv data：" + input);
        // A non-empty string shorter than twelve characters makes substring throw.
        if (!StringUtils.isEmpty(input)) {
            return input.substring(12);
        }
        return "";
    }
    
    /*
     * 解析响应报文 respCode 格式为 succ_flag_ret_code
     */

    public static BankResponse parseBankResponse(Element head) throws EBServiceException {
        // Example: succ_flag A and ret_code 001 give the response code A_001. A missing element is
        // concatenated as the text null.
        BankResponse response = new BankResponse();
        String succ_flag = head.getChildTextTrim("succ_flag");         // 成功标志
        String ret_code = head.getChildTextTrim("ret_code");              // 返回码
        String ret_info = head.getChildTextTrim("ret_info");              // 返回错误信息
        String ext_info = head.getChildTextTrim("ext_info");              // 返回附加信息

        String responseMessage = String.format(
                ResManager.loadKDString("银行返回信息：%s", "TCommon_9",
                        "ebg-aqap-banks-hzyq-dc", new Object[0]),
                ret_info);
        // The extra information is appended only when ext_info is non-empty.
        if (!StringUtils.isEmpty(ext_info)) {
            responseMessage += String.format(
                    ResManager.loadKDString("；银行返回附加信息：%s", "TCommon_10",
                            "ebg-aqap-banks-hzyq-dc", new Object[0]),
                    ext_info);
        }
        response.setResponseCode(succ_flag + "_" + ret_code);
        response.setResponseMessage(responseMessage);
        return response;
    }
}
