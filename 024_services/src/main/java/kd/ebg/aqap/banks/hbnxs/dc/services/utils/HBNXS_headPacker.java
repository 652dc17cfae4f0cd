/*
 * Builds bank requests in two calls. buildHead creates the XML root with a filled head and an
 * empty body for the caller to fill. getMsg then serializes that root and puts the 23-character
 * fixed header in front of it. Both steps pad the transaction code the same way, and getMsg always
 * marks the body as plain text.
 */
package kd.ebg.aqap.banks.hbnxs.dc.services.utils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbnxs.dc.services.HBNXSDCMetaDataImpl;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 湖北农信社报文头组装
 * 报文 = 23位定长报文头 + XML报文体；报文头依次为：8位报文体字节长度、8位交易码（左补0）、1位加密标志（0明文，1为3DES密文）、6位保留位。
 * 报文体为 root 节点，含 head（交易码、企业编号、流水号、日期时间）与 body（交易字段）。
 */
public class HBNXS_headPacker {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(HBNXS_headPacker.class);

    /** 报文头长度，HBNXS_Parser 从此位置起读取报文体 */
    public static final int HEAD_LENGTH = 23;

    /** 明文标志 */
    public static final String PLAIN_FLAG = "0";

    private static final String RESERVED = "000000";

    /**
     * 组装报文体的 head 节点，并建好空的 body 节点
     *
     * @param seqNo  交易流水号
     * @param trCode 交易码
     * @return 报文根节点
     */
    public static Element buildHead(String seqNo, String trCode) {
        Element root = JDomUtils.createRoot("root");
        Element head = JDomUtils.addChild(root, "head");
        // One Date is used for both TrDate and TrTime, so the two fields agree even across
        // midnight.
        Date now = new Date();
        JDomUtils.addChild(head, "TrCode", padTrCode(trCode));
        // CorpNo becomes an empty element when the login has no CORP_NO parameter.
        JDomUtils.addChild(head, "CorpNo", nullAsBlank(RequestContextUtils.getBankParameterValue(HBNXSDCMetaDataImpl.CORP_NO)));
        JDomUtils.addChild(head, "SeqNo", seqNo);
        JDomUtils.addChild(head, "TrDate", DateTimeUtils.format(now, "yyyyMMdd"));
        JDomUtils.addChild(head, "TrTime", DateTimeUtils.format(now, "HHmmss"));
        JDomUtils.addChild(root, "body");
        return root;
    }

    /**
     * 在报文体前加上定长报文头，得到发送给银行的完整报文
     *
     * @param root   buildHead 组装并已填好 body 的根节点
     * @param trCode 交易码
     * @return 报文头 + 报文体
     */
    public static String getMsg(Element root, String trCode) {
        String charset = RequestContextUtils.getCharset();
        // The root is serialized without indentation or line separators, so the byte length
        // computed below matches what is sent.
        String body = JDomUtils.root2StringNoIndentLineNoSeparator(root, charset);
        int length;
        try {
            length = body.getBytes(charset).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的字符集：%s",
                    "HBNXS_headPacker_0", "ebg-aqap-banks-hbnxs-dc", new Object[0]), charset), e);
        }
        StringBuilder msg = new StringBuilder(HEAD_LENGTH + body.length());
        // The length counts the body's bytes in the request charset, zero-padded to 8 digits; e.g.
        // a 345-byte body gives 00000345.
        msg.append(String.format("%08d", length));
        // The 6-digit code is right-aligned in 8 places and the spaces become zeros; e.g. 3001
        // becomes 003001, then 00003001.
        msg.append(String.format("%8s", padTrCode(trCode)).replace(' ', '0'));
        msg.append(PLAIN_FLAG);
        msg.append(RESERVED);
        msg.append(body);
        logger.info("湖北农信社请求报文：" + msg);
        return msg.toString();
    }

    /**
     * 交易码统一为6位，不足左补0（如 3001 与 003001 为同一交易）
     */
    private static String padTrCode(String trCode) {
        // null becomes an empty code, which pads to 000000. Codes of 6 or more characters are left
        // unchanged.
        String code = StringUtils.trim(nullAsBlank(trCode));
        StringBuilder sb = new StringBuilder(code);
        while (sb.length() < 6) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }
}
