/*
 * Builds the XML request that asks the bank for the per-payee results of an earlier batch payment
 * and returns it as a string. The header is filled with the query login session, the service name
 * and the individual query business type. The opReq element carries this query's own serial number
 * and time. Unlike the transfer query, ReqParam names the original batch by its bank batch
 * sequence id and sends the payer under payAccount.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual;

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
 * 代发结果查询（srv043_agencyResultQuery）：按代发时的请求流水号（批次号）查询，银行逐笔返回收款人的处理状态
 */
public class QueryPayPacker {

    public static String packQueryPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        // Every payment in a batch shares the batch id and payer, so reading the first entry
        // suffices; an empty list throws IndexOutOfBoundsException.
        PaymentInfo paymentInfo0 = paymentInfos.get(0);
        Element NBCBEBankData = new Element("NBCBEBankData");
        NBCBEBankDataHelper.add(NBCBEBankData, LoginAndOut.getLoginAndOut().loginSessionId4Query(),
                "srv043_agencyResultQuery", EBBizType.QUERY_PAY_INDIV);
        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);
        // This serialNo identifies the query itself, and the one under ReqParam identifies the
        // batch being asked about.
        JDomUtils.addChild(opReq, "serialNo", RequestContextUtils.getRequestContext().getBankRequestSeq());
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        // 代发请求的流水号（PayPacker 以批次号作为 serialNo）
        JDomUtils.addChild(ReqParam, "serialNo", paymentInfo0.getBankBatchSeqId());
        // 付款账号
        JDomUtils.addChild(ReqParam, "payAccount", paymentInfo0.getAccNo());
        JDomUtils.addChild(NBCBEBankData, "signData", "null");
        return DomHelper.doc2StringPlain(new Document(NBCBEBankData), RequestContextUtils.getCharset());
    }
}
