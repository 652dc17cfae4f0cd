/*
 * Builds the XML request that asks the bank for the result of an earlier single transfer and
 * returns it as a string. NBCBEBankDataHelper fills the header of the NBCBEBankData root with the
 * query login session, the service name and the company query business type. The opReq element
 * identifies this query, and its ReqParam names the original transfer by package id and payer
 * account under FKZH.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.company;

import java.util.Date;
import java.util.List;

import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.EBBizType;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 单位付款的转账结果查询（srv008_transferResultInfoQuery）：按付款时的请求流水号（付款包号）查询
 */
public class QueryPayPacker {

    public static String packQueryPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        // Only the first payment is read, so the list must hold at least one entry; an empty list
        // throws IndexOutOfBoundsException before any element is built.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element NBCBEBankData = new Element("NBCBEBankData");
        NBCBEBankDataHelper.add(NBCBEBankData, LoginAndOut.getLoginAndOut().loginSessionId4Query(),
                "srv008_transferResultInfoQuery", EBBizType.QUERY_PAY_COM);
        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);
        // The outer serialNo is this query's own sequence from the request context, while the
        // serialNo inside ReqParam points back to the original payment, so the two carry different
        // values.
        JDomUtils.addChild(opReq, "serialNo", RequestContextUtils.getRequestContext().getBankRequestSeq());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        JDomUtils.addChild(ReqParam, "serialNo", paymentInfo.getPackageId());// 原交易请求流水号
        JDomUtils.addChild(ReqParam, "FKZH", paymentInfo.getAccNo());// 付款账号
        JDomUtils.addChild(NBCBEBankData, "signData", "null");
        return DomHelper.doc2StringPlain(new Document(NBCBEBankData), RequestContextUtils.getCharset());
    }
}
