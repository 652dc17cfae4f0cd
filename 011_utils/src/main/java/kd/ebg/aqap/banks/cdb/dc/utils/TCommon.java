/*
 * Builds and reads the bank's message frames: an XML request header carrying a generated serial
 * number, a byte-length-prefixed wire frame, and the parsing of a framed reply. Bank parameters
 * such as GID, BankCode, BankResponseDate, HttpUri and charset are read from RequestContextUtils
 * at each call. To send, createCommonHead builds the Packet/Data/Pub tree and createCommonMsg adds
 * "00" and a ten-character length. To receive, recvMessage reads that same layout from a stream,
 * or parseRecvMsg cuts it off a string, and parseBankResponse then reads RetCode and RetMsg. The
 * serial counter is the only mutable shared state.
 */
package kd.ebg.aqap.banks.cdb.dc.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class TCommon {

    static EBGLogger logger = EBGLogger.getInstance().getLogger(TCommon.class);

    /**
     * The serial number is "YQ", then GID, then an eight-character date, then HHmmss, then the six
     * digits from getNo. The date is the trimmed BankResponseDate when that parameter is set, and
     * today's date otherwise.
     */
    public static String getSerialNumber() {
        StringBuilder sb = new StringBuilder("YQ");
        sb.append(RequestContextUtils.getBankParameterValue("GID"));
        String sdate = RequestContextUtils.getBankParameterValue("BankResponseDate");
        if (!StringUtils.isEmpty(sdate)) {
            sb.append(sdate.trim());
        } else {
            sb.append(DateTimeUtils.format(new Date(), "yyyyMMdd"));
        }

        // The time comes from a separate clock read from the date above, and when BankResponseDate
        // is set the two need not describe the same moment.
        sb.append(DateTimeUtils.format(Calendar.getInstance().getTime(), "HHmmss")).append(getNo());
        return sb.toString();
    }

    /**
     * Counter is static and shared by all callers; it is only accessed through getNo.
     */
    private static int no = 100000;

    /**
     * The method is synchronized on the class, so concurrent callers get distinct values until the
     * counter wraps. Values run from 100001 to 999999. After 999999 is returned, the next call
     * resets to 100000 and returns 100001, so the result always has six digits and repeats every
     * 899999 calls.
     */
    public static synchronized int getNo() {
        if (no == 999999)
            no = 100000;
        no++;
        return no;
    }

    /**
     * Returns the root Packet element; the header fields sit under Packet/Data/Pub.
     */
    public static Element createCommonHead(String TransCode) {
        // 请求树根节点。
        Element Packet = JDomUtils.createRoot("Packet");
        // 接口报文。
        Element Data = JDomUtils.addChild(Packet, "Data");
        // 公共请求信息。
        Element Pub = JDomUtils.addChild(Data, "Pub");
        // 交易代码。
        JDomUtils.addChild(Pub, "TransCode", TransCode);
        JDomUtils.addChild(Pub, "GID", RequestContextUtils.getBankParameterValue("GID"));
        JDomUtils.addChild(Pub, "BankCode", RequestContextUtils.getBankParameterValue("BankCode"));
        // One Date feeds both TransDate and TransTime so the two agree. Fseqno takes its own clock
        // reads through getSerialNumber.
        Date d = new Date();
        JDomUtils.addChild(Pub, "TransDate", DateTimeUtils.format(d, "yyyyMMdd"));
        JDomUtils.addChild(Pub, "TransTime", DateTimeUtils.format(d, "HHmmss"));
        JDomUtils.addChild(Pub, "Fseqno", getSerialNumber());


        return Packet;
    }

    /**
     * 获取通信地址
     * sign or "" 签名、其他通信
     *
     * @return 返回地址
     */
    public static String getHttpUrl(String type) {
        String httpuri = "";
        // "sign" in any letter case gives the fixed signing path whatever HttpUri holds. Any other
        // value, including null, reads HttpUri; if that lookup fails, the error is logged and ""
        // is returned.
        if ("sign".equalsIgnoreCase(type)) {
            // 签名地址
            httpuri = "/debankclient/SignTxControl";
        } else {
            try {
                httpuri = RequestContextUtils.getBankParameterValue("HttpUri");
            } catch (EBServiceException e) {
                logger.error(e.getMessage());
            }

        }

        return httpuri;
    }

    /**
     * 划拨类型
     */
    public static String getTransType(String type) {
        if (StringUtils.isEmpty(type)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("用途不能为空。",
                    "TCommon_0", "ebg-aqap-banks-cdb-dc", new Object[0]));
        }
        // Only the two localized strings are accepted: 资金上划 maps to "0" and 资金下拨 maps to "1". Any
        // other non-empty value throws here, so one of the first two branches below is always
        // taken.
        if (!ResManager.loadKDString("资金上划", "TCommon_1", "ebg-aqap-banks-cdb-dc", new Object[0]).equals(type) &&
                !ResManager.loadKDString("资金下拨", "TCommon_2", "ebg-aqap-banks-cdb-dc", new Object[0]).equals(type)) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("用途和划拨不符。", "TCommon_3", "ebg-aqap-banks-cdb-dc", new Object[0]));
        }


        if (ResManager.loadKDString("资金上划", "TCommon_1", "ebg-aqap-banks-cdb-dc", new Object[0]).equals(type)) {
            return "0";
        } else if (ResManager.loadKDString("资金下拨", "TCommon_2", "ebg-aqap-banks-cdb-dc", new Object[0]).equals(type)) {
            return "1";
        } else {
            return "";
        }
    }

    /**
     * 构建报文头
     */
    public static String createCommonMsg(String xml) {

        int digital = 10;

        // The length counts bytes in the charset parameter and includes the "00" prefix. For xml
        // "<a/>", the body "00<a/>" is 6 bytes, so "6" is padded with spaces to ten characters and
        // the frame is 16 characters long. With multibyte charsets the byte count exceeds the
        // character count.
        String msgBody = "00" + xml;
        int msgBodyLen = getLength(msgBody);
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);

        return msgHead + msgBody;
    }

    /**
     * 获取字节长度
     *
     * @param str 字符串
     * @return 长度
     */
    public static int getLength(String str) {
        String encoding = getEncoding();
        try {
            // If the charset name cannot be used, the error is logged and 0 is returned, so the
            // header would say 0 instead of an exception being raised.
            return str.getBytes(encoding).length;
        } catch (Exception e) {
            logger.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
            return 0;
        }
    }

    public static String formatLen(String msgLen, int len) {
        try {
            return StringFormater.formatLen(msgLen, len, false, ' ', getEncoding());
        } catch (Exception e) {
            logger.error("格式化字符串出错。", e);
        }
        return "";
    }

    /**
     * 获取字符集
     */
    public static String getEncoding() {
        try {
            // This reads the bank parameter named charset, while recvMessage and SignUtils use
            // RequestContextUtils.getCharset().
            return RequestContextUtils.getBankParameterValue("charset");
        } catch (EBServiceException e) {
            logger.error("获取字符集报错", e);
        }
        return "";

    }

    /**
     * 读取输入流
     *
     * @param dis    输入流
     * @param length 长度
     * @return 字节数据
     */
    private static byte[] read(DataInputStream dis, int length) {
        // Reads until length bytes arrive or the stream ends, through a buffer of at most 8192
        // bytes. A short read is only logged: with length 10 and end of stream after 6 bytes, a
        // 6-byte array comes back. A length of 0 skips the loop and yields an empty array.
        if (length < 0) {
            throw new IllegalArgumentException("length: " + length);
        }
        int bufferSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[bufferSize];
        int total = 0;
        try {
            while (total < length) {
                int n = dis.read(buffer, 0, Math.min(buffer.length, length - total));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                total += n;
            }
            if (total - length != 0) {
                logger.info("目标读取长度:" + length + ", 实际读取长度:" + total);
            }
        } catch (IOException e) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("读取流失败,IOException", "TCommon_4", "ebg-aqap-banks-cdb-dc", new Object[0]), e);
        }
        return out.toByteArray();
    }

    /**
     * 读取字符串字节流，并构建字符串。
     */
    private static String read2String(DataInputStream dis, int length, String encoding) {
        try {
            String str = new String(read(dis, length), encoding);
            // Trimming removes the space padding of the length field before parseInt, and it also
            // strips leading and trailing spaces from the body.
            return (str == null || StringUtils.isEmpty(str)) ? "" : str.trim();
        } catch (EBServiceException ex) {
            // Service exceptions from read are passed on unchanged, not wrapped a second time.
            throw ex;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持%s字符编码", "TCommon_8", "ebg-aqap-banks-cdb-dc", new Object[0]), encoding), e);
        }
    }

    /**
     * 接收银行报文：先读10字节长度，再读2字节前缀，最后读报文体。
     *
     * @param inputStream 输入流
     * @return 报文体字符串
     */
    public static String recvMessage(InputStream inputStream) {
        String encoding = RequestContextUtils.getCharset();
        try {
            DataInputStream dis = new DataInputStream(inputStream);
            // The frame is ten bytes of length, then two bytes of prefix, then len minus 2 bytes
            // of body, so the length covers prefix plus body, as in createCommonMsg. A length
            // field of "6" reads 2 and then 4 bytes. The prefix is logged but not checked.
            String length = read2String(dis, 10, encoding);
            // A non-numeric length throws NumberFormatException, and a length below 2 makes read
            // throw IllegalArgumentException; the catch below wraps both.
            int len = Integer.parseInt(length);
            String str = read2String(dis, 2, encoding);
            String xmlString = read2String(dis, len - 2, encoding);

            logger.info("##接收报文长度：" + length + ", 报体前两字节：" + str + ", 报体内容：" + xmlString);
            return xmlString;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("接收数据异常", "TCommon_7", "ebg-aqap-banks-cdb-dc", new Object[0]), e);
        }
    }

    /**
     * 解析报文，去掉前12个字符（10位长度和2位前缀）。
     *
     * @param recv 接收数据
     */
    public static String parseRecvMsg(String recv) {
        logger.info("###recv data：" + recv);

        String xmlData = "";
        if (!StringUtils.isEmpty(recv)) {
            // The cut counts characters, not bytes, which matches the all-ASCII ten-character
            // length plus two-character prefix. A non-empty input shorter than 12 characters
            // throws StringIndexOutOfBoundsException; empty input returns "".
            xmlData = recv.substring(12);
            return xmlData;
        }
        return xmlData;
    }

    /**
     * 解析应答信息
     *
     * @param head 应答报文--头信息
     */

    public static BankResponse parseBankResponse(Element head) {
        BankResponse response = new BankResponse();
        // JDOM's getChildTextTrim returns null when the child element is missing, so the response
        // code or message can be null. RetMsg is copied as-is, with no lookup in BankStatusCode.
        String respondCode = head.getChildTextTrim("RetCode");
        String respondInfo = head.getChildTextTrim("RetMsg");
        String responseMessage = respondInfo;
        response.setResponseCode(respondCode);
        response.setResponseMessage(responseMessage);
        return response;
    }


}
