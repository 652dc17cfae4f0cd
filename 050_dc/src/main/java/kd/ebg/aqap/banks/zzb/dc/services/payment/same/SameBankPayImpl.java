/*
 * Same-bank transfer: the shared transfer logic with B2EInnerTransfer as transaction code, no
 * payee-bank fields because packPayeeBank keeps its empty default, SameBankQueryPayImpl as its
 * follow-up query, and only pay sub types whose payee is at the same bank.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.same;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.payment.ZZBTransferPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 行内转账
 * 一次一笔，请求流水号为该笔付款的银行明细流水号，SameBankQueryPayImpl 按它查询结果
 */
public class SameBankPayImpl extends ZZBTransferPayImpl {

    private static final String TRANCODE = "B2EInnerTransfer";

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    public SameBankPayImpl() {
        // The shared texts use keys SameBankPayImpl_0 to _2; the description below uses _3.
        super(TRANCODE, "SameBankPayImpl");
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SameBankQueryPayImpl.class;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "SameBankPayImpl_3", PROJECT, new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 与 PretreatmentImpl 的路由一致：子业务类型 pay 且收款方为本行
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank();
    }
}
