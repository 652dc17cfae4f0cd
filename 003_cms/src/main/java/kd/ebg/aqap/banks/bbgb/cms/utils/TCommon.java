package kd.ebg.aqap.banks.bbgb.cms.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * Framing of the messages exchanged with the bank's CMS front over TCP: a 10-character length
 * field (space padded), the 2-character flag "00" (plain text) and the XML without declaration.
 * The length counts the flag and the XML in bytes of the request charset.
 */
public class TCommon {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TCommon.class);

    /** 长度域位数 */
    public static final int LENGTH_DIGITS = 10;
    /** 报文标志：明文 */
    public static final String PLAIN_FLAG = "00";

    /**
     * 组装通信报文：10位长度 + "00" + XML
     */
    public static String createCommonMsg(String xml) {
        // The flag is part of the counted length.
        String msgBody = PLAIN_FLAG + xml;
        String encoding = RequestContextUtils.getCharset();
        try {
            // The length is in bytes of the request charset, not characters, so multi-byte text
            // counts per byte. For example, "00" plus 120 bytes of XML gives 122.
            int length = msgBody.getBytes(encoding).length;
            // The length is padded with spaces to 10 characters ahead of the flag.
            String msgHead = StringFormater.formatLen(String.valueOf(length), LENGTH_DIGITS, false, ' ', encoding);
            return msgHead + msgBody;
        } catch (Exception e) {
            // An unsupported charset name also ends here.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("组装通信报文失败：%s",
                    "TCommon_0", "ebg-aqap-banks-bbgb-cms", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 去掉应答的长度域和报文标志，返回 XML；应答为空时返回空串
     */
    public static String parseRecvMsg(String input) {
        log.info("###recv data：" + input);
        // An empty reply yields "" without error; parsing it is left to the caller.
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        // The XML starts at the first '<'; what precedes it is the length field and the flag.
        int start = input.indexOf('<');
        if (start < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文不是XML：%s",
                    "TCommon_1", "ebg-aqap-banks-bbgb-cms", new Object[0]), input));
        }
        return input.substring(start);
    }

    /**
     * 应答头的结果：返回码为 成功标志_返回码（如 0_0000 成功，8_0000 交易未确认），返回信息为 ret_info 及附加信息 ext_info
     */
    public static BankResponse parseBankResponse(Element head) {
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文缺少报文头head",
                    "TCommon_2", "ebg-aqap-banks-bbgb-cms", new Object[0]));
        }
        String succFlag = head.getChildTextTrim("succ_flag");
        String retCode = head.getChildTextTrim("ret_code");
        String retInfo = head.getChildTextTrim("ret_info");
        String extInfo = head.getChildTextTrim("ext_info");

        // The message always has the ret_info part, blank when missing. ext_info is appended only
        // when present.
        String message = String.format(ResManager.loadKDString("银行返回信息：%s", "TCommon_3",
                "ebg-aqap-banks-bbgb-cms", new Object[0]), StringUtils.isEmpty(retInfo) ? "" : retInfo);
        if (!StringUtils.isEmpty(extInfo)) {
            message += String.format(ResManager.loadKDString("；银行返回附加信息：%s", "TCommon_4",
                    "ebg-aqap-banks-bbgb-cms", new Object[0]), extInfo);
        }
        BankResponse response = new BankResponse();
        // A missing succ_flag or ret_code puts "null" into that half, so the code can never equal
        // "0_0000".
        response.setResponseCode(succFlag + "_" + retCode);
        response.setResponseMessage(message);
        return response;
    }
}
