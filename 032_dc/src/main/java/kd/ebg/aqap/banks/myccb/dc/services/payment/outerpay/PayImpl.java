/*
 * Sends one transfer with trade 300001. pack copies the payment's payer, payee, bank, amount and
 * routing flags into the body, under a head whose serial number is the payment's package id. parse
 * only records whether the bank accepted it. QueryPayImpl, returned as the default query class,
 * later looks the transfer up by that same package id, so both classes must keep using that value.
 */
package kd.ebg.aqap.banks.myccb.dc.services.payment.outerpay;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbPacker;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 转账支付（300001），对公、对私单笔
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    private static final String PROJECT = "ebg-aqap-banks-myccb-dc";

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack and parse read only element 0.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // 请求流水号用付款包号，查询时凭它找到这笔付款
        Element ap = MyccbPacker.createCommonHead("300001", paymentInfo.getPackageId(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());// 付款账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());// 币种
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());// 付款户名
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());// 收款账号
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());// 收款户名
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());// 收款行行号
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());// 收款行名称
        // Amounts are cut, not rounded, to two places and written without an exponent: 1234.567
        // becomes 1234.56 and 5 becomes 5.00.
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_DOWN).toPlainString());
        // pers_flag and urgency_flag write 1 when their boolean is true, while bank_flag and
        // area_flag write 0 when theirs is true.
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");// 0 同行，1 他行
        JDomUtils.addChild(body, "pers_flag", paymentInfo.is2Individual() ? "1" : "0");// 0 对公，1 对私
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0");// 1 加急
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1");// 0 同城，1 异地
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());// 用途
        return MyccbPacker.createCommonMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element ap = MyccbParser.parseRoot(rspStr);
        BankResponse response = MyccbParser.parseBankResponse(ap.getChild("head"));
        // 受理成功为银行处理中，其余结果未确认，都由查询确认最终状态
        if (MyccbParser.SUCCESS.equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PayImpl_0", PROJECT),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PayImpl_1", PROJECT),
                    response.getResponseCode(), response.getResponseMessage());
        }
        // The request's own PaymentInfo objects are returned, now carrying the state set above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账支付", "PayImpl_2", PROJECT);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Picked only for payments whose sub-business type is pay, ignoring case.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
