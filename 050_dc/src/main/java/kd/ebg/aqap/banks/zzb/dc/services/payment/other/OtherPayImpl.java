/*
 * Other-bank transfer: the shared transfer logic with B2EOuterTransfer as transaction code and
 * OtherQueryPayImpl as its follow-up query, adding the payee's bank name, clearing number and
 * urgent flag to the message, and taking only pay sub types whose payee is at another bank.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.other;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.payment.ZZBTransferPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 跨行转账
 * 一次一笔，请求流水号为该笔付款的银行明细流水号，OtherQueryPayImpl 按它查询结果
 */
public class OtherPayImpl extends ZZBTransferPayImpl {

    private static final String TRANCODE = "B2EOuterTransfer";

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    public OtherPayImpl() {
        // With this prefix the shared texts use keys OtherPayImpl_0 to OtherPayImpl_2; this
        // class's own description uses OtherPayImpl_3.
        super(TRANCODE, "OtherPayImpl");
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return OtherQueryPayImpl.class;
    }

    @Override
    protected void packPayeeBank(Element body, PaymentInfo info) {
        JDomUtils.addChild(body, "RcvBankName", nullAsBlank(info.getIncomeBankName())); // 收款行名
        JDomUtils.addChild(body, "RcvBankNo", nullAsBlank(info.getIncomeCnaps())); // 收款行联行号
        // A null bank name or clearing number is sent as an empty element; urgency is written as 1
        // or 0.
        JDomUtils.addChild(body, "UrgentFlag", info.is2Urgent() ? "1" : "0"); // 加急标志
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "OtherPayImpl_3", PROJECT, new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 与 PretreatmentImpl 的路由一致：子业务类型 pay 且收款方为他行
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2SameBank();
    }
}
