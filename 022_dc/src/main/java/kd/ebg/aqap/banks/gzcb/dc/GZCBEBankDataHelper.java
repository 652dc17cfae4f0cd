/*
 * Frames request bodies with the bank's data head and unframes the answers. add prefixes the
 * transaction code, the session and the body's byte length. cut splits an answer at its first '<'
 * and can check the declared length against the body. checkHead builds on cut: it parses opRep and
 * throws with the bank's code and message when retCode is not the success code. Lengths count
 * bytes in the context charset, so a multi-byte character adds more than one.
 */
package kd.ebg.aqap.banks.gzcb.dc;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzcb.dc.helper.DomHelper;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 广州银行报文数据头处理
 * 发送给银行的报文为 数据头 + XML报文体，数据头为 "交易码|会话号|报文体字节长度|"，应答格式相同。
 * 报文体根节点为 GZCBEBankData，应答的 opRep 下含 retCode、errMsg 与业务结果 opResult。
 */
public class GZCBEBankDataHelper extends GZCB_DC_Constants {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(GZCBEBankDataHelper.class);

    /**
     * 在报文体前加入数据头
     *
     * @param xml       报文体
     * @param sessionId 签到取得的会话号，签到交易为 "-1"
     * @param bizCode   交易码，如 srv004_accountBalanceQuery
     * @return 数据头 + 报文体
     */
    public static String add(String xml, String sessionId, String bizCode) {
        // An empty or null session id is replaced by NO_SESSION.
        String session = StringUtils.isEmpty(sessionId) ? NO_SESSION : sessionId;
        // The declared length is in bytes, not characters: in UTF-8 a body of 98 ASCII characters
        // plus two Chinese characters is declared as 104.
        String msg = bizCode + HEAD_SEPARATOR + session + HEAD_SEPARATOR + byteLength(xml) + HEAD_SEPARATOR + xml;
        // Only the body is logged, not the head carrying the session id.
        logger.info("广州银行请求报文(交易码" + bizCode + ")：" + xml);
        return msg;
    }

    /**
     * 去掉应答的数据头，取出XML报文体
     *
     * @param rspStr      银行应答
     * @param checkLength 是否核对数据头中的报文体长度
     * @return XML报文体
     */
    public static String cut(String rspStr, boolean checkLength) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回数据为空",
                    "GZCBEBankDataHelper_0", PROJECT_NAME));
        }
        // Trimming first keeps a leading newline or space out of the head.
        String data = rspStr.trim();
        int xmlStart = data.indexOf('<');
        if (xmlStart < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回数据中没有XML报文体：%s",
                    "GZCBEBankDataHelper_1", PROJECT_NAME), data));
        }
        // Everything before the first '<' is the head: "q|s|12|<a>..." gives head "q|s|12|" and
        // the XML from '<' on.
        String head = data.substring(0, xmlStart);
        String xml = data.substring(xmlStart);
        // With no head, or with checkLength false, no length check is made and the XML is returned
        // as found.
        if (checkLength && !head.isEmpty()) {
            // split drops the trailing empty field, so "q|s|12|" yields three fields and fields[2]
            // is the length.
            String[] fields = head.split("\\|");
            if (fields.length < 3) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回数据头格式错误：%s",
                        "GZCBEBankDataHelper_2", PROJECT_NAME), head));
            }
            String declared = fields[2].trim();
            // A non-numeric length is rejected before parseInt runs, because || stops at the first
            // true test.
            if (!StringUtils.isNumeric(declared) || Integer.parseInt(declared) != byteLength(xml)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文长度%1$s与实际长度%2$s不一致",
                        "GZCBEBankDataHelper_3", PROJECT_NAME), declared, byteLength(xml)));
            }
        }
        logger.info("广州银行应答报文：" + xml);
        return xml;
    }

    /**
     * 去掉数据头并检查返回码，返回码不是 0000 时抛出银行的错误码与错误信息
     *
     * @param rspStr 银行应答
     * @return 应答的 opRep 节点
     */
    public static Element checkHead(String rspStr) {
        // checkHead always asks cut to check the length.
        String xml = cut(rspStr, true);
        Element gzcbEBankData = JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        Element opRep = DomHelper.getChildElementNotNull(gzcbEBankData, "opRep");
        String retCode = DomHelper.getChildTextNotNull(opRep, "retCode",
                ResManager.loadKDString("交易返回码", "GZCBEBankDataHelper_4", PROJECT_NAME));
        // errMsg is read only for a failing code, so a successful answer does not need to carry
        // it.
        if (!SUCCESS_CODE.equals(retCode)) {
            String errMsg = DomHelper.getChildTextNullAsBlank(opRep, "errMsg");
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回异常,银行返回码:%1$s,错误信息:%2$s",
                    "GZCBEBankDataHelper_5", PROJECT_NAME), retCode, errMsg));
        }
        return opRep;
    }

    /**
     * An encoding failure is wrapped as a service exception, so add and cut declare no checked
     * exception.
     */
    private static int byteLength(String xml) {
        try {
            return xml.getBytes(RequestContextUtils.getCharset()).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
