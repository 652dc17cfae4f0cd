/*
 * Sends one outgoing payment to the bank as transaction 300001 and turns the bank's reply into a
 * payment state. pack takes the first payment of the request and builds a shared head with
 * TPacker, using the package id as the serial. It then fills the body, serializes it in the
 * request charset and wraps it with TCommon.createCommonMsg. recv unwraps the raw reply with
 * TCommon.parseRecvMsg before parse reads only the head's response code. The state parse chooses
 * is set on every payment in the request, and QryPaymentImpl is named as the class that follows up
 * on the result.
 */
package kd.ebg.aqap.banks.bbgb.cms.services.payment;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.cms.utils.TCommon;
import kd.ebg.aqap.banks.bbgb.cms.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);

    @Override
    public String recv(InputStream inputStream) {
        // The raw reply is first passed through TCommon.parseRecvMsg, so parse receives the
        // unwrapped XML that it reads a head element from.
        return TCommon.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // QryPaymentImpl sends this payment's package id back as cert_no and req_no, which ties
        // the status query to the message built in pack.
        return QryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the first payment is written into the message, and an empty list makes get(0) throw
        // IndexOutOfBoundsException. Even so, parse sets its state on every entry of the list.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String tr_code = "300001";
        // The package id is the serial in the head and is also sent as cert_no below.
        Element ap = TPacker.createCommonHead(tr_code, paymentInfo.getPackageId());

        Element body = ap.getChild("body");

        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body, "as_flag", "");
        JDomUtils.addChild(body, "as_acno", "");
        JDomUtils.addChild(body, "as_acname", "");
        JDomUtils.addChild(body, "pay_accaddr", "");
        JDomUtils.addChild(body, "cert_type", "");
        JDomUtils.addChild(body, "cert_no", paymentInfo.getPackageId());
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "rcv_accaddr", "");
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());
        // The amount is truncated, not rounded, to two decimals, so 100.129 becomes "100.12".
        // toPlainString keeps plain digits, and a null amount throws NullPointerException.
        String amount = paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
        JDomUtils.addChild(body, "amt", amount);
        // bank_flag is "0" for a same-bank payee and "1" otherwise. urgency_flag is "1" only for
        // urgent payments, and area_flag is always "1".
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent()?"1":"0");
        JDomUtils.addChild(body, "area_flag", "1");
        JDomUtils.addChild(body, "bank_kind", "");
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "postscript", "");
        JDomUtils.addChild(body, "booking_flag", "");
        JDomUtils.addChild(body, "booking_date", "");
        JDomUtils.addChild(body, "booking_time", "");
        JDomUtils.addChild(body, "saverecvinfo_flag", "");
        JDomUtils.addChild(body, "mobiles", paymentInfo.getMobiles());


        // The same context charset is used in parse to read the reply, so sending and reading
        // agree on encoding.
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
        // "0_0000" only means the bank accepted the request, so the state is SUBMITED and not
        // SUCCESS. "8_0000" maps to UNKNOWN, and any other code, a null code included, maps to
        // FAIL. For example, a code of "1_0001" marks every payment as failed.
        if ("0_0000".equals(response.getResponseCode())) {
            // The bank's code and message are copied onto each payment in the request, with an
            // empty status text.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", response.getResponseCode(), response.getResponseMessage());
        } else if("8_0000".equals(response.getResponseCode())){
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Matches the tr_code that pack writes into the head.
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付(300001交易)", "PaymentImpl_2", "ebg-aqap-banks-bbgb-cms", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always answers false. PretreatmentImpl chooses this class by its name instead.
        return false;
    }
}
