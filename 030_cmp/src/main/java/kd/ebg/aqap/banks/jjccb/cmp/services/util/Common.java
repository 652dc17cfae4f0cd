/*
 * Frames and reads bank messages and parses bank replies for the other classes. createCommonMsg
 * puts the XML declaration and an eight-digit byte length before a request. parseRecvMsg drops
 * everything before the first '<' of a reply, and parseBankResponse folds the reply head into a
 * BankResponse whose code callers compare with SUCCESS_CODE. parseMFS splits pipe-delimited record
 * text into a table, toInt reads counts, and getCharset supplies the one charset used both for
 * counting bytes and for naming the encoding.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.util;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 九江银行报文公共处理
 * 报文为 "8位长度头 + XML"，长度为长度头之后的字节数（按报文字符集计算，左补0）；应答头中 succ_flag 与 ret_code 为交易结果。
 */
public class Common {

    /** 长度头位数 */
    public static final int MSG_LENGTH_HEAD_SIZE = 8;

    /** 未配置字符集时的报文字符集 */
    public static final String DEFAULT_CHARSET = "GBK";

    /** 交易成功：succ_flag + "_" + ret_code */
    public static final String SUCCESS_CODE = "0_0000";

    /**
     * 在 XML（不带声明）前补上 XML 声明，再加8位长度头
     */
    public static String createCommonMsg(String xml) {
        String charset = getCharset();
        // The declaration names the same charset that is used to count bytes, so the bank decodes
        // with the charset the length was measured in.
        String content = "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>" + xml;
        int length;
        try {
            // The length is counted in bytes, not chars. In GBK each Chinese character counts 2,
            // so 300 chars including 40 Chinese characters make 340 bytes.
            length = content.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的报文字符集：%s",
                    "Common_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]), charset), e);
        }
        String lengthHead = String.valueOf(length);
        // Eight digits hold at most 99999999; a longer length is refused rather than cut.
        if (lengthHead.length() > MSG_LENGTH_HEAD_SIZE) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("报文过长，长度为%s字节",
                    "Common_1", "ebg-aqap-banks-jjccb-cmp", new Object[0]), lengthHead));
        }
        StringBuilder msg = new StringBuilder(MSG_LENGTH_HEAD_SIZE + content.length());
        // Pads with zeros on the left: length 345 gives "00000345", followed by the content.
        for (int i = lengthHead.length(); i < MSG_LENGTH_HEAD_SIZE; i++) {
            msg.append('0');
        }
        return msg.append(lengthHead).append(content).toString();
    }

    /**
     * 去掉应答的长度头，得到 XML
     */
    public static String parseRecvMsg(String recvMsg) {
        if (StringUtils.isEmpty(recvMsg)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空",
                    "Common_2", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        }
        // The header is neither read nor checked; any text before the first '<' is dropped,
        // whatever its length.
        int start = recvMsg.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML：%s",
                    "Common_3", "ebg-aqap-banks-jjccb-cmp", new Object[0]), recvMsg));
        }
        return recvMsg.substring(start);
    }

    /**
     * 解析应答头：响应码为 succ_flag + "_" + ret_code（成功为 0_0000），响应信息为 ret_info（有 ext_info 时接在其后）
     */
    public static BankResponse parseBankResponse(Element head) {
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文中没有报文头head",
                    "Common_4", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        }
        // succ_flag is required, while the other head fields are blank when absent. succ_flag 0
        // with ret_code 0000 gives 0_0000, a success; a missing ret_code gives 0_, which is not.
        String succFlag = JDomUtils.getChildTextTrimNotNull(head, "succ_flag",
                ResManager.loadKDString("交易成功标志", "Common_5", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        String retCode = JDomUtils.getChildTextNullAsBlank(head, "ret_code").trim();
        String retInfo = JDomUtils.getChildTextNullAsBlank(head, "ret_info").trim();
        String extInfo = JDomUtils.getChildTextNullAsBlank(head, "ext_info").trim();
        BankResponse response = new BankResponse();
        response.setResponseCode(succFlag + "_" + retCode);
        // ext_info is appended after a space only when it is non-empty.
        response.setResponseMessage(StringUtils.isEmpty(extInfo) ? retInfo : retInfo + " " + extInfo);
        return response;
    }

    /**
     * 按 "|" 拆分记录：首行为字段名，从第二行起按记录数、字段数组成二维数组，各字段去掉首尾空白（含换行）
     */
    public static String[][] parseMFS(String content, int recordNum, int fieldNum) {
        // The first fieldNum tokens are the header line and are skipped, so record i, field j sits
        // at token (i + 1) * fieldNum + j. With 8 fields, record 1 field 0 is token 16.
        String[] allRecord = StringUtils.split(content, "|");
        int available = allRecord == null ? 0 : allRecord.length;
        // The long product avoids int overflow. Two records of 8 fields need at least 24 tokens,
        // or an exception is thrown. Zero records with a header present gives an empty table.
        if (recordNum < 0 || fieldNum <= 0 || ((long) recordNum + 1L) * fieldNum > available) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的记录数%1$s或字段数%2$s与返回内容不一致",
                    "Common_6", "ebg-aqap-banks-jjccb-cmp", new Object[0]), recordNum, fieldNum));
        }
        String[][] result = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // trim removes the CRLF that stays attached to the first field of each following
                // line.
                result[i][j] = allRecord[(i + 1) * fieldNum + j].trim();
            }
        }
        return result;
    }

    /**
     * 数字文本转 int，空时为 -1
     */
    public static int toInt(String text) {
        // Empty or whitespace-only text gives -1, so callers can tell a missing number from 0;
        // non-numeric text throws.
        if (StringUtils.isEmpty(text) || text.trim().isEmpty()) {
            return -1;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的数字格式错误：%s",
                    "Common_7", "ebg-aqap-banks-jjccb-cmp", new Object[0]), text), e);
        }
    }

    /**
     * 当前报文字符集，未配置时为 GBK
     */
    public static String getCharset() {
        String charset = RequestContextUtils.getCharset();
        // An empty configured charset falls back to GBK.
        return StringUtils.isEmpty(charset) ? DEFAULT_CHARSET : charset;
    }
}
