/*
 * Sends one authorized payment to the bank as a '#'-separated text message and records the bank's
 * first reply field as the payment state. pack builds the message from the first PaymentInfo of
 * the request, and parse reads back only the leading reply code. match selects this implementation
 * from a global configuration switch alone, whatever the payment, and later status checks go to
 * AuthorizedQueryPayImpl. With a batch size of one, each request carries exactly one payment, and
 * the state is written onto that PaymentInfo in place.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.authorized;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.Packer;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class AuthorizedPayImpl extends AbstractPayImpl implements IPay, HXB_DC_Constants {

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack and parse both read only index 0 of the
        // payment list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AuthorizedQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
    }

    @Override
    public String getBizCode() {
        return "xhj8004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("网银授权支付", "AuthorizedPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The payment argument is not consulted, so while the authorized-pay switch is on, every
        // payment offered to this matcher is accepted.
        return BankBusinessConfig.isPaymentByAuthorized();
    }

    @Override
    public String pack(BankPayRequest request) {
        // Precondition: the request holds at least one payment, because get(0) throws on an empty
        // list.
        PaymentInfo paymenInfo = request.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();
        sb.append(this.getBizCode()).append('#');
        sb.append(paymenInfo.getBankDetailSeqId()).append('#');
        sb.append(paymenInfo.getAccNo()).append('#');
        // Amount is fixed at two decimals with HALF_DOWN, so 12.345 becomes 12.34 while 12.3451
        // becomes 12.35; a null amount throws here.
        sb.append(paymenInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString()).append('#');
        sb.append(paymenInfo.getIncomeAccNo()).append('#');
        sb.append(paymenInfo.getIncomeAccName()).append('#');
        // Same-bank payments always get "4", whatever channel is configured; otherwise the
        // configured channel is compared case-insensitively, and any other value, including null,
        // gives "3".
        if (paymenInfo.is2SameBank()) {
            sb.append("4");
        } else if ("big".equalsIgnoreCase(BankBusinessConfig.getTransChannal())) {
            sb.append("0");
        } else if ("same".equalsIgnoreCase(BankBusinessConfig.getTransChannal())) {
            sb.append("1");
        } else {
            sb.append("3");
        }
        sb.append('#');
        sb.append(paymenInfo.getIncomeCnaps()).append('#');
        sb.append(paymenInfo.getIncomeBankName()).append('#');

        // With the flag switch on, Packer.getKDExp builds the remark, and an empty explanation
        // goes through the overload that takes an empty string; with it off, the explanation is
        // written unchanged.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            if (!StringUtils.isEmpty(paymenInfo.getExplanation())) {
                sb.append(Packer.getKDExp(paymenInfo));
            } else {
                sb.append(Packer.getKDExp(paymenInfo, ""));
            }
        } else {
            sb.append(paymenInfo.getExplanation());
        }
        sb.append('#');
        // The message closes with "#@@@@", as does every message built in these classes.
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseString) {
        // The reply is normalized before splitting; an empty result throws a service exception
        // instead of setting a state, so that case reaches the caller.
        responseString = ResponseStrUtil.process(responseString);
        String[] array = StringUtils.split(responseString, "#");
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        if (array == null || array.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "AuthorizedPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        // Any exception while mapping the reply sets UNKNOWN with the exception text, and a
        // response is still returned.
        try {
            String responseCode = array[0];
            // EL4471 is the only code treated as accepted: SUBMITED with the message "received,
            // awaiting review". Every other code becomes UNKNOWN, with the code in the message,
            // and the final outcome is left to the query class.
            if ("EL4471".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已接收", "AuthorizedPayImpl_2", "ebg-aqap-banks-hxb-dc", new Object[0]),
                        "EL4471", ResManager.loadKDString("银行已接收待审核", "AuthorizedPayImpl_3", "ebg-aqap-banks-hxb-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        PaymentState.UNKNOWN.getCnName(), responseCode,
                        String.format(ResManager.loadKDString("报文标识：%s", "AuthorizedPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode));
            }
            // The response wraps the request's own payment list, whose state was just set in
            // place.
            return new EBBankPayResponse(request.getPaymentInfos());
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, PaymentState.UNKNOWN.getCnName() + "：" + e.getMessage(), "", "");
            return new EBBankPayResponse(request.getPaymentInfos());
        }
    }
}
