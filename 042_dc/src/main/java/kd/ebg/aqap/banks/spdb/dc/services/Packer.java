/*
 * Builds the framed request messages. signAndPack turns a body element into text without an XML
 * declaration, has Signature sign it, and hands the result to packToReqMsg. packToReqMsg wraps it
 * in the packet head and prefixes the byte length. The charset and masterId come from
 * RequestContextUtils, so calls need an active request context. The entrust helpers keep the
 * number on the payments themselves through PaymentInfoSysFiled.
 */
package kd.ebg.aqap.banks.spdb.dc.services;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.spdb.dc.SpdbDcMetaDataImpl;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.StringLength;

import org.jdom.Element;

/**
 * 浦发银行请求报文组装
 * 报文为 6 位左补零的报文字节长度（按前置机字符集，不含这 6 位）加 packet：
 * head 中 transCode 交易码、signFlag 签名标志（1 已签名）、masterID 企业客户号、packetID 报文号、timeStamp 时间；
 * body 中 signature 为签名服务返回的签名数据
 */
public class Packer {

    /**
     * 代发工资的业务委托编号在付款上的保存键
     */
    private static final String ENTRUST_SEQ_NO = "entrustSeqNo";

    /**
     * 组装请求报文
     *
     * @param transCode 交易码，如 8801
     * @param signedMsg 已签名的报文体
     */
    public static String packToReqMsg(String transCode, String signedMsg) {
        String charset = RequestContextUtils.getCharset();
        String masterId = RequestContextUtils.getBankParameterValue(SpdbDcMetaDataImpl.masterId);
        StringBuilder packet = new StringBuilder(512);
        // The declared encoding is the same charset used to count bytes below, so the stated
        // encoding and the length prefix agree.
        packet.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>");
        packet.append("<packet><head>");
        packet.append("<transCode>").append(transCode).append("</transCode>");
        packet.append("<signFlag>1</signFlag>");
        // A missing masterId gives an empty element instead of the text null, and spaces around a
        // configured value are dropped.
        packet.append("<masterID>").append(masterId == null ? "" : masterId.trim()).append("</masterID>");
        // Each request gets a fresh 16-character sequence as its packet ID.
        packet.append("<packetID>").append(Sequence.gen16Sequence()).append("</packetID>");
        packet.append("<timeStamp>").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("</timeStamp>");
        packet.append("</head><body><signature>").append(signedMsg).append("</signature></body></packet>");
        String msg = packet.toString();
        // The length counts bytes in the front machine's charset, so a Chinese character counts as
        // more than one; the six-digit prefix itself is not included.
        int length = StringLength.getLength4DataWithEncoding(msg, charset);
        // For example, a 300-byte packet gets "000300" in front; a packet of 1000000 bytes or more
        // would print seven digits.
        return String.format("%06d", length) + msg;
    }

    /**
     * 报文体 body（不带 XML 声明）经签名服务签名后组装成请求报文
     *
     * @param transCode 交易码，如 8801
     * @param body      报文体
     */
    public static String signAndPack(String transCode, Element body) {
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        // The body is signed without its XML declaration, and the signed result is placed in the
        // signature element.
        String signedMsg = Signature.getInstance().sign(srcSign);
        return packToReqMsg(transCode, signedMsg);
    }

    /**
     * 代发工资提交（5652）后银行返回的业务委托编号，查询代发结果（5630）用它；没有时为空
     */
    public static String getEntrustSeqNo(PaymentInfo paymentInfo) {
        return PaymentInfoSysFiled.get(paymentInfo, ENTRUST_SEQ_NO);
    }

    /**
     * 把业务委托编号记到同一批的每笔付款上
     */
    public static void setEntrustSeqNo(PaymentInfo[] paymentInfos, String entrustSeqNo) {
        PaymentInfoSysFiled.set(paymentInfos, ENTRUST_SEQ_NO, entrustSeqNo);
    }
}
