/*
 * Sends one payment, either within the bank or to another bank, as a single request. This class
 * fixes the trade code, the file flag "0" and the resource keys. It limits each request to one
 * payment and writes that payment's payer, payee, flags and amount into the body. The shared
 * parent turns the response into a submitted or unconfirmed state, and results are confirmed later
 * through QueryPaymentImpl.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.services.payment.QueryPaymentImpl;
import kd.ebg.aqap.banks.xtb.dc.services.payment.XTBPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 单笔对外支付（行内、跨行），交易码 300001
 * 报文头的请求流水号为付款的银行批次流水号，结果由 QueryPaymentImpl（200205）按它查询
 */
public class OtherBankPaymentImpl extends XTBPayImpl {

    private static final String TRANCODE = "300001";

    public OtherBankPaymentImpl() {
        super(TRANCODE, "0", "单笔支付", "OtherBankPaymentImpl_1", "OtherBankPaymentImpl_2");
    }

    /**
     * One payment per request, which matches the length check in checkPaymentInfos.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    protected void checkPaymentInfos(PaymentInfo[] paymentInfos) {
        // More than one payment is rejected before any XML is built.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持多笔付款", "OtherBankPaymentImpl_0",
                    "ebg-aqap-banks-xtb-dc", new Object[0]));
        }
    }

    @Override
    protected void packBody(Element body, PaymentInfo[] paymentInfos) {
        // Only the first element is read, since the check above has already limited the array to
        // at most one.
        PaymentInfo info = paymentInfos[0];
        JDomUtils.addChild(body, "pay_acno", info.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", info.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", info.getAccName()); // 付款户名
        JDomUtils.addChild(body, "rcv_acno", info.getIncomeAccNo()); // 收款账号
        // The payee currency is the payer's currency, so both currency elements always hold the
        // same value.
        JDomUtils.addChild(body, "rcv_cur_code", info.getCurrency()); // 收款币种
        JDomUtils.addChild(body, "rcv_acname", info.getIncomeAccName()); // 收款户名
        JDomUtils.addChild(body, "rcv_bank_no", blank(info.getIncomeCnaps())); // 收款行行号
        JDomUtils.addChild(body, "rcv_bank_name", blank(info.getIncomeBankName())); // 收款行名
        // Each flag is "1" when its condition holds and "0" otherwise; for example, a same-bank
        // payment to a company sends same_bank_flag "1" and personal_flag "0".
        JDomUtils.addChild(body, "same_bank_flag", info.is2SameBank() ? "1" : "0"); // 行内标志：1 行内，0 跨行
        JDomUtils.addChild(body, "personal_flag", info.is2Individual() ? "1" : "0"); // 对私标志
        JDomUtils.addChild(body, "urgent_flag", info.is2Urgent() ? "1" : "0"); // 加急标志
        // toPlainString avoids exponent notation, so an amount stored as 1E+2 is sent as "100".
        JDomUtils.addChild(body, "amt", info.getAmount().toPlainString()); // 金额
        JDomUtils.addChild(body, "purpose", blank(info.getUseCN())); // 用途
        JDomUtils.addChild(body, "postscript", blank(info.getExplanation())); // 附言
    }

    /**
     * Calling equals on Integer.valueOf(1) makes a null total count give false instead of
     * throwing, and a count of 2 goes to the batch implementation instead.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 与 PretreatmentImpl 一致：付款且本次只有一笔
        return "pay".equals(paymentInfo.getSubBizType()) && Integer.valueOf(1).equals(paymentInfo.getTotalCount());
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔对外支付", "OtherBankPaymentImpl_3", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }
}
