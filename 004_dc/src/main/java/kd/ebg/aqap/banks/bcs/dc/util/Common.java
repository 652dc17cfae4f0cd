/*
 * Frames requests for the bank's TCP front end and unframes its answers. createCommonMsg puts a
 * 10-character length field and the plain flag "00" in front of the XML. parseRecvMsg drops
 * everything before the first '<'. parseBankResponse turns the answer's head into a BankResponse.
 * The length is counted in bytes of the request context's charset, so createCommonMsg depends on
 * that context being set.
 */
package kd.ebg.aqap.banks.bcs.dc.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 与银行前置机 TCP 通信的报文封装：10位长度域（右补空格）+ 报文标志 "00"（明文）+ 不带声明的 XML，
 * 长度为报文标志与 XML 按请求字符集的字节数；以及应答头 head 的结果解析。
 */
public class Common implements Constants {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(Common.class);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Common() {
    }

    /**
     * 组装通信报文：长度域 + "00" + XML
     */
    public static String createCommonMsg(String xml) {
        String msgBody = PLAIN_FLAG + xml;
        String encoding = RequestContextUtils.getCharset();
        try {
            // The length covers the flag and the XML in bytes, not characters. For example, 100
            // bytes of XML give 102, sent as "102" padded with spaces to 10 places, then "00",
            // then the XML.
            int length = msgBody.getBytes(encoding).length;
            return StringFormater.formatLen(String.valueOf(length), LENGTH_DIGITS, false, ' ', encoding) + msgBody;
        } catch (Exception e) {
            // An unknown charset name or a failed length format ends here, wrapped with its
            // message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("组装通信报文失败：%s",
                    "Common_0", PROJECT, new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 去掉应答的长度域和报文标志，返回 XML（从第一个 '<' 起）；应答为空时返回空串
     */
    public static String parseRecvMsg(String input) {
        // Logged before the empty check, so empty answers are logged too.
        log.info("###recv data：" + input);
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        // The first '<' marks the start of the XML, so the length field and flag are skipped
        // without reading their width.
        int start = input.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML：%s",
                    "Common_1", PROJECT, new Object[0]), input));
        }
        return input.substring(start);
    }

    /**
     * 应答头的结果：返回码为 succ_flag_ret_code（0_0000 成功），返回信息为 ret_info 及附加信息 ext_info
     */
    public static BankResponse parseBankResponse(Element head) {
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文缺少报文头head",
                    "Common_2", PROJECT, new Object[0]));
        }
        String succFlag = head.getChildTextTrim("succ_flag");
        String retCode = head.getChildTextTrim("ret_code");
        String retInfo = head.getChildTextTrim("ret_info");
        String extInfo = head.getChildTextTrim("ext_info");
        // ret_info always appears in the message, as an empty string when it is absent.
        String message = String.format(ResManager.loadKDString("银行返回信息：%s", "Common_3", PROJECT, new Object[0]),
                StringUtils.isEmpty(retInfo) ? "" : retInfo);
        // ext_info is appended only when it has text.
        if (!StringUtils.isEmpty(extInfo)) {
            message += String.format(ResManager.loadKDString("；银行返回附加信息：%s", "Common_4", PROJECT, new Object[0]), extInfo);
        }
        BankResponse response = new BankResponse();
        // succ_flag 0 with ret_code 0000 gives "0_0000", the SUCCESS constant. A missing element
        // becomes the text null in this code.
        response.setResponseCode(succFlag + "_" + retCode);
        response.setResponseMessage(message);
        return response;
    }
}
