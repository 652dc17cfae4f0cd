/*
 * Asks the bank, through transaction 200205, for the status of a payment that PaymentImpl sent,
 * and maps the answer onto the payments. pack builds the head from the context's bank request
 * serial, and puts the original package id and the submit date in the body. recv unwraps the reply
 * with TCommon.parseRecvMsg. parse first checks the head code: anything but "0_0000" leaves the
 * payments UNKNOWN without the body being read. Otherwise the body's stat code is sorted into
 * success, failure, in-progress or unknown.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.payment;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public String recv(InputStream inputStream) {
        // Unwraps the reply in the same way as PaymentImpl.recv, so parse gets the bare XML.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the first payment is queried, and an empty list throws IndexOutOfBoundsException.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String tr_code = "200205";
        // The head carries a new serial from the request context, unlike PaymentImpl, which uses
        // the package id. The original package id goes into the body instead.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();

        Element ap = TPacker.createCommonHead(tr_code, req_no);
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "cert_no", paymentInfo.getPackageId());
        JDomUtils.addChild(body, "req_no", paymentInfo.getPackageId());
        // The submit time becomes an eight-digit year-month-day string such as "yyyyMMdd". A
        // payment with no submit time throws NullPointerException here.
        String d = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "tr_acdt", d);
        JDomUtils.addChild(body, "cms_corp_no", "");

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        xmlMsg = TCommon.createCommonMsg(xmlMsg);

        return xmlMsg;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseMsg) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element ap = JDomUtils.string2Root(responseMsg, encoding);
        Element head = ap.getChild("head");
        BankResponse response = TCommon.parseBankResponse(head);
        // A failed query marks every payment UNKNOWN rather than FAIL, so a lookup error never
        // turns a payment into a failure.
        if (!"0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QryPaymentImpl_0", "ebg-aqap-banks-bbgb-cms", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        } else {
            // The body is read only after a "0_0000" head. For a missing child tag, JDOM's
            // getChildTextTrim returns null, which matches no branch below and ends in UNKNOWN.
            Element body = ap.getChild("body");
            String stat = body.getChildTextTrim("stat");
            String cert_no = body.getChildTextTrim("cert_no");
            String req_no = body.getChildTextTrim("req_no");
            String serial_no = body.getChildTextTrim("serial_no");
            String error_info = body.getChildTextTrim("error_info");
            // retMsg puts the status code and the bank's error_info together in one bracketed
            // text, for example status 3 with its explanation. A missing error_info shows as
            // "null".
            String retMsg = String.format(ResManager.loadKDString("银行返回结果[状态：%s", "QryPaymentImpl_7", "ebg-aqap-banks-bbgb-cms", new Object[0]), stat) + String.format(ResManager.loadKDString("; 说明信息：%s]", "QryPaymentImpl_8", "ebg-aqap-banks-bbgb-cms", new Object[0]), error_info);

            /*
             * 成功    1 12 成功
             * 5 队列中 已成功
             * 6 处理中 已成功
             * 失败	F 11 被驳回
             * 3 被驳回 已失败
             * 4 被驳回 已失败
             *8已退票
             *
             * 处理中	0 12 预处理
             * 2 处理中 处理中
             * 7 处理中 处理中
             * 9 处理中 处理中
             * A 处理中 处理中
             * R 处理中 处理中
             * S 处理中 处理中
             * Z 处理中 处理中
             */

            if ("1".equals(stat) || "5".equals(stat) || "6".equals(stat)) {
                // Codes "1", "5" and "6" mean success. Both the status text and the message are
                // the fixed success text, and retMsg is not used.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "QryPaymentImpl_3", "ebg-aqap-banks-bbgb-cms", new Object[0]),
                        stat,
                        ResManager.loadKDString("交易成功", "QryPaymentImpl_3", "ebg-aqap-banks-bbgb-cms", new Object[0]));
            } else if ("F".equals(stat) || "3".equals(stat) || "4".equals(stat) || "8".equals(stat)) {
                // Codes "F", "3", "4" and "8" mean failure. retMsg is passed so that the bank's
                // error_info reaches the payment.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "QryPaymentImpl_4", "ebg-aqap-banks-bbgb-cms", new Object[0]),
                        stat,
                        retMsg);
            } else if ("0".equals(stat) || "2".equals(stat) || "7".equals(stat)
                    || "9".equals(stat) || "A".equals(stat) || "R".equals(stat)
                    || "S".equals(stat) || "Z".equals(stat)) {
                // The in-progress codes keep the payment SUBMITED, the same state PaymentImpl sets
                // when the bank accepts it.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "QryPaymentImpl_5", "ebg-aqap-banks-bbgb-cms", new Object[0]),
                        stat,
                        retMsg);
            } else {
                // Any stat that is not listed, a null from a missing stat tag included, becomes
                // UNKNOWN.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "QryPaymentImpl_0", "ebg-aqap-banks-bbgb-cms", new Object[0]),
                        stat,
                        retMsg);
            }

        }

        // Every payment in the request is returned, each carrying the state set above.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Matches the tr_code that pack writes into the head.
        return "200205";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询转账交易流水状态 (200205交易)", "QryPaymentImpl_6", "ebg-aqap-banks-bbgb-cms", new Object[0]);
    }
}
