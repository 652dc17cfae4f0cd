/*
 * Outward single transfer to any bank. It adds the payee bank number and name after the payee
 * name, and the same-bank, same-city and urgency flags plus a purpose after the amount, to the
 * shared layout from LZBTransferPayImpl. It handles payments whose sub business type is "pay" in
 * any letter case.
 */
package kd.ebg.aqap.banks.lzb.dc.services.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.payment.LZBTransferPayImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 对外支付（300001）：单笔转账，同行、跨行均可；受理结果为已提交，最终状态由 200205 查询确定
 */
public class PayImpl extends LZBTransferPayImpl {

    @Override
    protected String batchNotSupportedText() {
        return ResManager.loadKDString("对外支付不支持批量", "PayImpl_0", "ebg-aqap-banks-lzb-dc");
    }

    @Override
    protected void packPayeeBank(Element body, PaymentInfo paymentInfo) {
        // A null bank number or name is sent as an empty element, not skipped.
        JDomUtils.addChild(body, "rcv_bank_no", nullAsBlank(paymentInfo.getIncomeCnaps())); // 收款行行号
        JDomUtils.addChild(body, "rcv_bank_name", nullAsBlank(paymentInfo.getIncomeBankName())); // 收款行名称
    }

    @Override
    protected void packFlags(Element body, PaymentInfo paymentInfo) {
        // The scales differ: for the bank and area flags 0 means the same bank or city, but the
        // urgency flag uses 1 for urgent.
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1"); // 0 同行 1 他行
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1"); // 0 同城 1 异地
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0"); // 1 加急
        // Purpose carries the same explanation text that also goes into postscript.
        JDomUtils.addChild(body, "purpose", nullAsBlank(paymentInfo.getExplanation())); // 用途
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付(300001)", "PayImpl_3", "ebg-aqap-banks-lzb-dc");
    }
}
