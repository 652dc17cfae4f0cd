/*
 * Frames outgoing messages and unframes replies for the bank. createCommonMsg puts a declaration
 * and a zero-padded byte-length head in front of XML, parseRecvMsg strips that head from a reply,
 * and parseBankResponse folds the reply head into one response code and message. All of them rely
 * on getCharset, so the declared encoding and the counted length use the same charset.
 */
package kd.ebg.aqap.banks.srb.cmp.services.utils;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 上饶银行报文公共处理：加长度头、解析应答头
 */
public class Common implements Constants {

    /**
     * 在 XML（不带声明）前补上 XML 声明，再加 8 位长度头（其后内容按报文字符集的字节数，左补0）
     */
    public static String createCommonMsg(String xml) {
        String charset = getCharset();
        String content = "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>" + xml;
        int length;
        try {
            // The length is counted in bytes of the charset, not in characters; under GBK, for
            // example, each Chinese character counts as 2 bytes.
            length = content.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的报文字符集：%s",
                    "Common_0", "ebg-aqap-banks-srb-cmp", new Object[0]), charset), e);
        }
        String lengthHead = String.valueOf(length);
        // With 8 digits, the largest length that can be written is 99999999 bytes; a 9-digit
        // length throws rather than being truncated.
        if (lengthHead.length() > MSG_LENGTH_HEAD_SIZE) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("报文过长，长度为%s字节",
                    "Common_1", "ebg-aqap-banks-srb-cmp", new Object[0]), lengthHead));
        }
        StringBuilder msg = new StringBuilder();
        // For example, a length of 345 is left-padded to "00000345", followed by the content.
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
                    "Common_2", "ebg-aqap-banks-srb-cmp", new Object[0]));
        }
        // The head's digits are dropped without being checked against the actual length, and a
        // reply with no '<' is returned unchanged.
        int start = recvMsg.indexOf('<');
        return start < 0 ? recvMsg : recvMsg.substring(start);
    }

    /**
     * 解析应答头：响应码为 succ_flag + "_" + ret_code（成功为 0_0000），响应信息为 ret_info
     */
    public static BankResponse parseBankResponse(Element head) {
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文中没有报文头head",
                    "Common_3", "ebg-aqap-banks-srb-cmp", new Object[0]));
        }
        String succFlag = JDomUtils.getChildTextTrimNotNull(head, "succ_flag",
                ResManager.loadKDString("交易成功标志", "Common_4", "ebg-aqap-banks-srb-cmp", new Object[0]));
        // A missing ret_code becomes empty; for example, succ_flag 0 with no ret_code gives "0_",
        // which does not equal SUCCESS_CODE.
        String retCode = JDomUtils.getChildTextNullAsBlank(head, "ret_code").trim();
        String retInfo = JDomUtils.getChildTextNullAsBlank(head, "ret_info").trim();
        BankResponse response = new BankResponse();
        response.setResponseCode(succFlag + "_" + retCode);
        response.setResponseMessage(retInfo);
        return response;
    }

    /**
     * 当前报文字符集，未配置时为 GBK
     */
    public static String getCharset() {
        String charset = RequestContextUtils.getCharset();
        return StringUtils.isEmpty(charset) ? DEFAULT_CHARSET : charset;
    }
}
