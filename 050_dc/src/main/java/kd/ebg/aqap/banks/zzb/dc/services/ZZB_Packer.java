/*
 * Builds the shared parts of every Zhengzhou Bank request and connection. buildMessage wraps a
 * Head, filled from the bank login parameters, the transaction code and the request sequence,
 * together with an empty Body that each transaction fills before calling toXml. configFactory sets
 * the URI and content type on the connection factory for the same transaction code.
 */
package kd.ebg.aqap.banks.zzb.dc.services;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.zzb.dc.ZzbMetaDataImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 郑州银行请求报文公共部分
 * 报文为 XML：根节点 Message，下含 Head（公共报文头）和 Body（各交易的内容）；经 HTTP 发往 /eb2e/交易码.do
 */
public class ZZB_Packer {

    /**
     * 公共报文头
     *
     * @param transCode 交易码
     * @param reqSeqNo  请求流水号，银行按它识别一次请求
     */
    public static Element buildHead(String transCode, String reqSeqNo) {
        Element head = new Element("Head");
        // This instant supplies only TransTime; TransDate comes from getTransDate, which may use
        // the configured test date instead.
        LocalDateTime now = LocalDateTime.now();
        JDomUtils.addChild(head, "TransCode", transCode); // 交易码
        // A missing login parameter becomes an empty element, never a null text.
        JDomUtils.addChild(head, "CifNo", nullAsBlank(RequestContextUtils.getBankParameterValue(ZzbMetaDataImpl.CIFNO))); // 客户号
        JDomUtils.addChild(head, "UserID", nullAsBlank(RequestContextUtils.getBankParameterValue(ZzbMetaDataImpl.USERID))); // 用户号
        JDomUtils.addChild(head, "OperatorID", nullAsBlank(RequestContextUtils.getBankParameterValue(ZzbMetaDataImpl.OPERATORID))); // 操作员
        JDomUtils.addChild(head, "ReqSeqNo", nullAsBlank(reqSeqNo)); // 请求流水号
        JDomUtils.addChild(head, "TransDate", getTransDate()); // 交易日期
        // Example: 09:30:15 is sent as 093015.
        JDomUtils.addChild(head, "TransTime", now.format(DateTimeFormatter.ofPattern("HHmmss"))); // 交易时间
        return head;
    }

    /**
     * 报文根节点 Message，带公共报文头和空的 Body
     */
    public static Element buildMessage(String transCode, String reqSeqNo) {
        Element root = new Element("Message");
        JDomUtils.addChild(root, buildHead(transCode, reqSeqNo));
        JDomUtils.addChild(root, "Body");
        return root;
    }

    /**
     * 按银行登录的字符集输出报文
     */
    public static String toXml(Element root) {
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 交易日期：配置了银行测试系统日期时用它（测试环境），否则为当天，格式 yyyyMMdd
     */
    public static String getTransDate() {
        String testDate = RequestContextUtils.getBankParameterValue(ZzbMetaDataImpl.SIGNDATE4TEST);
        // A value that is only whitespace counts as not configured.
        if (!StringUtils.isEmpty(testDate) && !StringUtils.isEmpty(testDate.trim())) {
            return testDate.trim();
        }
        // Example: 1 March 2025 is sent as 20250301.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * 交易地址 /eb2e/交易码.do，带用户密码；sign 为 true 时要求前置机对报文签名（SIGDATA=1，付款类交易），查询类为 0
     */
    public static void configFactory(ConnectionFactory factory, String transCode, boolean sign) {
        // Example: B2EAcBalQry with sign false gives /eb2e/B2EAcBalQry.do?userPassword=<configured
        // value>&SIGDATA=0&_locale=zh_CN.
        String reqURI = "/eb2e/" + transCode + ".do?";
        reqURI += "userPassword=" + nullAsBlank(RequestContextUtils.getBankParameterValue(ZzbMetaDataImpl.USERCipher))
                + "&SIGDATA=" + (sign ? "1" : "0") + "&_locale=zh_CN";
        factory.setUri(reqURI);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }
}
