/*
 * Queries the bank for the outcome of one earlier transfer and turns the reply into a payment
 * state. pack builds a signed XML request: it takes a pay login access entry and a query session
 * id, writes the request sequence, the time and the payment's bank detail sequence id, and has
 * SignService sign them. It then wraps the XML with the session header for
 * srv009_transferResultInfoQuery. parse rejects any return code other than 0000 and maps the JYZT
 * status onto the payment info, which the response then carries. Both methods handle one payment
 * at a time, matching the batch size of 1.
 */
package kd.ebg.aqap.banks.gzcb.dc.services.payment;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzcb.dc.GZCBEBankDataHelper;
import kd.ebg.aqap.banks.gzcb.dc.helper.DomHelper;
import kd.ebg.aqap.banks.gzcb.dc.limit.PayLoginAccess;
import kd.ebg.aqap.banks.gzcb.dc.limit.PayLoginAccessManager;
import kd.ebg.aqap.banks.gzcb.dc.loginout.LoginAndOut;
import kd.ebg.aqap.banks.gzcb.dc.sign.SignService;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Document;
import org.jdom.Element;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    public QueryPayImpl() {
    }

    /**
     * A batch size of 1 matches pack and parse, which both reject more than one payment per
     * request.
     */
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("转账结果查询不支持批量查询", "QueryPayImpl_0", "ebg-aqap-banks-gzcb-dc", new Object[0]));
        }
        //1.获得可使用的token
        PayLoginAccess payLoginAccess = PayLoginAccessManager.searchLock();
        // The access entry taken above is released in finally, so release runs whether the request
        // is built or an exception is thrown.
        try {

            // The token is fetched before the session id is requested, and its return value is not
            // used here.
            payLoginAccess.getToken();

            //获取SessionId
            String sessionId = LoginAndOut.getLoginAndOut().loginSessionId4Query();
            Element GZCBEBankData = new Element("GZCBEBankData");
            Element opReq = JDomUtils.addChild(GZCBEBankData, "opReq");
            String serialNo = RequestContextUtils.getRequestContext().getBankRequestSeq();
            JDomUtils.addChild(opReq, "serialNo", serialNo);
            String date = DateUtil.formatDateTime(new Date());
            JDomUtils.addChild(opReq, "reqTime", date);

            Element ReqParam = JDomUtils.addChild(opReq, "ReqParam");
            JDomUtils.addChild(ReqParam, "JYXH", paymentInfos[0].getBankDetailSeqId());
            // The signed text is the three request values in XML order, each followed by a pipe.
            // For example, serial S1, time T and sequence id 88 give S1|T|88|.
            String sign = serialNo + "|" + date + "|" + paymentInfos[0].getBankDetailSeqId() + "|";
            Element signInfo = JDomUtils.addChild(GZCBEBankData, "signInfo");
            // A new SignService is created for each call because it keeps the text being signed in
            // an instance field.
            String signed_data = new SignService().sign(sign);
            JDomUtils.addChild(signInfo, "signed_data", signed_data);
            Document document = new Document(GZCBEBankData);
            // The document is serialised with the request charset, which is also the charset that
            // SignService declares and that parse uses to read the reply.
            String xml = DomHelper.doc2StringPlain(document, RequestContextUtils.getCharset());
            //加入数据头
            return GZCBEBankDataHelper.add(xml, sessionId, "srv009_transferResultInfoQuery");
        } finally {
            try {
                // A failed release is only printed, so it does not replace the packed request or
                // an exception already in flight.
                payLoginAccess.unavailableRelease();
            } catch (EBServiceException e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // cut with true reduces the raw reply to the XML that string2Root parses below.
        String xml = GZCBEBankDataHelper.cut(rspStr,true);
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("转账结果查询不支持批量查询", "QueryPayImpl_0", "ebg-aqap-banks-gzcb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        Element GZCBEBankData =JDomUtils.string2Root(xml, RequestContextUtils.getCharset());
        Element opRep = DomHelper.getChildElementNotNull(GZCBEBankData, "opRep");
        String retCode = DomHelper.getChildTextNotNull(opRep, "retCode");
        String errMsg = DomHelper.getChildText(opRep, "errMsg");
        // Any return code other than 0000 aborts with both the code and errMsg in the message.
        // errMsg is read without the not-null check, so it may be absent.
        if (!retCode.equals("0000")) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回异常,银行返回码:%s", "QueryPayImpl_9", "ebg-aqap-banks-gzcb-dc", new Object[0]), retCode)
                    + String.format(ResManager.loadKDString(",错误信息:%s", "QueryPayImpl_10", "ebg-aqap-banks-gzcb-dc", new Object[0]), errMsg));
        }
        Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");
        String JYZT = DomHelper.getChildTextNotNull(opResult, "JYZT", ResManager.loadKDString("交易状态", "QueryPayImpl_3", "ebg-aqap-banks-gzcb-dc", new Object[0]));
        // JYZT 90 sets SUCCESS, 91 sets FAIL, 60 sets SUBMITED and any other value sets UNKNOWN.
        // Each branch also stores the raw JYZT and errMsg.
        if ("90".equals(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_4", "ebg-aqap-banks-gzcb-dc", new Object[0]), JYZT,errMsg);
        } else if ("91".equals(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_5", "ebg-aqap-banks-gzcb-dc", new Object[0]), JYZT,errMsg);
        } else if ("60".equals(JYZT)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_6", "ebg-aqap-banks-gzcb-dc", new Object[0]), JYZT,errMsg);
        } else {
            // Unrecognised codes become UNKNOWN rather than FAIL, so an unexpected reply never
            // marks the payment as failed.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "QueryPayImpl_7", "ebg-aqap-banks-gzcb-dc", new Object[0]),JYZT,errMsg);
        }

        // The response wraps the request's payment infos, whose single entry was updated in place
        // above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This is the same service name that pack passes to GZCBEBankDataHelper.add.
        return "srv009_transferResultInfoQuery";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账结果查询 srv009_transferResultInfoQuery", "QueryPayImpl_8", "ebg-aqap-banks-gzcb-dc", new Object[0]);
    }
}
