/*
 * Builds and reads the XML exchange that asks the bank for the outcome of one earlier payment.
 * pack takes the first payment of the request and checks its package id. It then writes a
 * GBK-encoded Message whose Head names the B2ETrsResultQry transaction with the current timestamp,
 * and whose Body carries that id as the journal number plus the submit date. parse decodes the GBK
 * reply, lets ResponseChecker examine it, and reads ReturnCode, ReturnMsg and TrsStateCode from
 * Body/List/Map. It maps them onto a payment state for the payments in the request.
 */
package kd.ebg.aqap.banks.boimc.dc.service.payment;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boimc.dc.service.ResponseChecker;
import kd.ebg.aqap.banks.boimc.dc.service.utils.DateFormatter;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 按企业流水号查询付款交易结果，并根据交易状态码设置付款状态
 */
public class BankInnerQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    EBGLogger logger = EBGLogger.getInstance().getLogger(BankInnerQueryPayImpl.class);
    @Override
    public int getBatchSize() {
        // One payment per query, since pack reads only the first payment and parse reads only one
        // Map element from the reply.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "ebg developer";
    }

    @Override
    public String getBizCode() {
        return "310204";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同步付款", "BankInnerQueryPayImpl_0", "ebg-aqap-banks-boimc-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // Only the first payment is used; its package id is sent as HistoryERPJnlNo, so an empty
        // or null id stops the query before any XML is built.
        String packageId = paymentInfos[0].getPackageId();

        if (packageId == null || "".equals(packageId)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询信息缺少流水号", "BankInnerQueryPayImpl_1", "ebg-aqap-banks-boimc-dc", new Object[0]));
        }

        // <?xml version="1.0" encoding="GBK"?>
        // <Message>
        //   <Head>
        //     <TrsCode>B2ETrsResultQry</TrsCode>
        //     <ERPTrsTimestamp>...</ERPTrsTimestamp>
        //   </Head>
        //   <Body>
        //     <HistoryERPJnlNo>...</HistoryERPJnlNo>
        //     <TransDate>...</TransDate>
        //   </Body>
        // </Message>
        Element message = new Element("Message");
        Element head = new Element("Head");
        JDomUtils.addChild(message, head);
        JDomUtils.addChild(head, "TrsCode", "B2ETrsResultQry");
        JDomUtils.addChild(head, "ERPTrsTimestamp", DateFormatter.format2DateTime(new Date()));

        Element body = new Element("Body");
        JDomUtils.addChild(message, body);
        logger.info("付款交易流水号："+packageId);
        JDomUtils.addChild(body, "HistoryERPJnlNo", packageId);
        // The transaction date comes from the payment's submit success time, so it names the day
        // the payment was submitted, while the head timestamp uses the current time.
        JDomUtils.addChild(body, "TransDate", DateFormatter.format2Date(paymentInfos[0].getSubmitSuccessTime()));
        logger.info("交易日期："+ paymentInfos[0].getSubmitSuccessTime());
        return JDomUtils.root2String(message, "GBK");
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String resp) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The reply is parsed with the same GBK encoding the request was written in, and
        // checkResponse runs on the whole message before any Body field is read.
        Element message = JDomUtils.string2Root(resp, "GBK");
        ResponseChecker.checkResponse(paymentInfos, message, ResManager.loadKDString("交易结果查询业务", "BankInnerQueryPayImpl_2", "ebg-aqap-banks-boimc-dc", new Object[0]));
        Element body = JDomUtils.getChildElement(message, "Body");
        Element listElement = JDomUtils.getChildElement(body, "List");
        Element mapElement = JDomUtils.getChildElement(listElement, "Map");
        // ReturnCode and TrsStateCode use the not-null getter, while ReturnMsg may be absent and
        // is only passed on as text.
        String returnCode = JDomUtils.getChildTextNotNull(mapElement, "ReturnCode");
        String returnMsg = JDomUtils.getChildText(mapElement, "ReturnMsg");
        //交易状态码
        String trsStateCode = JDomUtils.getChildTextNotNull(mapElement, "TrsStateCode");
        // TrsStateCode decides the state only when ReturnCode is "000000": "0" gives SUCCESS, "1"
        // gives FAIL, and any other value gives UNKNOWN with the bank's message; for example
        // "000000" with TrsStateCode "2" ends as UNKNOWN with code "2".
        if ("000000".equals(returnCode)) {
            if ("0".equals(trsStateCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", trsStateCode, ResManager.loadKDString("交易成功", "BankInnerQueryPayImpl_3", "ebg-aqap-banks-boimc-dc", new Object[0]));
                logger.info("银行返回交易成功信息，交易状态码：" + trsStateCode + ", 返回信息：" + returnMsg);
            } else if ("1".equals(trsStateCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", trsStateCode, ResManager.loadKDString("交易失败", "BankInnerQueryPayImpl_4", "ebg-aqap-banks-boimc-dc", new Object[0]));
                logger.info("银行返回交易失败信息，交易状态码：" + trsStateCode + ", 返回信息：交易失败");
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", trsStateCode, returnMsg);
                logger.info("银行返回未知交易状态码：" + trsStateCode + ", 返回信息：" + returnMsg);
            }
        } else {
            // Any other ReturnCode leaves the payments UNKNOWN and records the ReturnCode itself,
            // not TrsStateCode, as the bank code.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", returnCode, returnMsg);
        }
        // The same PaymentInfo list, now carrying the new state, is handed back in the response.
        return new EBBankPayResponse(paymentInfos);
    }


}
