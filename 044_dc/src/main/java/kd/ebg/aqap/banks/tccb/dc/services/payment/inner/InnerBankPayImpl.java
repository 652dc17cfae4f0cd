/*
 * Binds the shared TCCB transfer flow to the in-bank transaction code. It claims payments whose
 * sub business type is pay, in any letter case, and whose payee is at the same bank. Building the
 * request and handling the response stay in the parent.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.inner;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.services.payment.TccbTransferPayImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 行内转账：一次一笔，收款方为本行账户（PretreatmentImpl 按同行标志选中）。
 * 报文与应答的处理见 TccbTransferPayImpl。
 */
public class InnerBankPayImpl extends TccbTransferPayImpl {

    private static final String TR_CODE = "B2eInnerTransfer";

    public InnerBankPayImpl() {
        super(TR_CODE, "行内转账", "InnerBankPayImpl");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "InnerBankPayImpl_0", "ebg-aqap-banks-tccb-dc");
    }

    /**
     * 与 PretreatmentImpl 一致：同行的对公付款
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank();
    }
}
