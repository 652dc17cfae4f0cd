/*
 * Sends external payments as transaction 300001, for payments whose sub biz type is "pay" in any
 * letter case, and queries their status through CompanyQueryPayImpl. It reuses the shared transfer
 * body and adds receiving bank details and routing flags in packExtra.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HSBSinglePayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 对外支付（300001交易）：单笔转账，受理结果为已提交，最终状态由 CompanyQueryPayImpl（200205交易）查询确定
 */
public class CompanyPayImpl extends HSBSinglePayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    protected void packExtra(Element body, PaymentInfo paymentInfo) {
        // A null bank number or bank name is sent as an empty element, so both elements are always
        // present.
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps() == null ? "" : paymentInfo.getIncomeCnaps()); // 收款行行号
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName() == null ? "" : paymentInfo.getIncomeBankName()); // 收款行名称
        // Same bank gives 0, otherwise 1; same city gives 0, otherwise 1; urgent gives 1,
        // otherwise 0, so urgency uses the opposite polarity to the other two flags.
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1"); // 0 同行 1 他行
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1"); // 0 同城 1 异地
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0"); // 1 加急
        // purpose repeats the explanation text that the shared body already sends as postscript.
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation() == null ? "" : paymentInfo.getExplanation()); // 用途
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only sub biz type "pay", compared case-insensitively, is handled by this transfer.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付(300001交易)", "CompanyPayImpl_0", "ebg-aqap-banks-hsb-dc", new Object[0]);
    }
}
