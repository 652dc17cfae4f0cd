/*
 * Sends single transfers to payees at other banks through the shared TCCB transfer flow, under the
 * cross-bank transaction code. It claims pay requests whose payee bank differs from the payer's.
 * Its only addition to the request record is the payee bank block built in packPayeeBank.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment.outter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.services.payment.TccbTransferPayImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 跨行转账：一次一笔，收款方为他行账户（PretreatmentImpl 按同行标志选中），报文另带收款行行号、行名和加急标志。
 * 报文与应答的处理见 TccbTransferPayImpl。
 */
public class OutterBankPayImpl extends TccbTransferPayImpl {

    private static final String TR_CODE = "B2eOuterTransfer";

    public OutterBankPayImpl() {
        super(TR_CODE, "跨行转账", "OutterBankPayImpl");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "OutterBankPayImpl_0", "ebg-aqap-banks-tccb-dc");
    }

    /**
     * 与 PretreatmentImpl 一致：跨行的对公付款
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2SameBank();
    }

    /**
     * Adds the payee bank number, bank name and urgency flag to the record; a payment not marked
     * urgent is sent as 0.
     */
    @Override
    protected void packPayeeBank(Element requestRecord, PaymentInfo paymentInfo) {
        JDomUtils.addChild(requestRecord, "RecvBankNo", paymentInfo.getIncomeCnaps());//收款行行号
        JDomUtils.addChild(requestRecord, "RecvBankName", paymentInfo.getIncomeBankName());//收款行名
        JDomUtils.addChild(requestRecord, "UrgentFlag", paymentInfo.is2Urgent() ? "1" : "0");//加急标志：1-加急，0-普通
    }
}
