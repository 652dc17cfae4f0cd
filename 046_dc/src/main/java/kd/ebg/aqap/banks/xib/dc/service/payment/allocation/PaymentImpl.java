/*
 * Takes only payments whose sub-business type is pay_for_capital_allocation and sends them with
 * the shared transfer body. Neither hook is overridden, so the body has no payee-bank or flag
 * fields.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.payment.XIBTransferPayImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 资金调拨(IESI109006)：本行账户间的资金上划、下拨，用途为资金上划、资金下拨
 * transId 为该笔付款的银行明细流水号，结果由 QueryImpl(IESI109008) 查询，应答与单笔转账相同
 */
public class PaymentImpl extends XIBTransferPayImpl {

    private static final String TRANS_CODE = "IESI109006";

    public PaymentImpl() {
        super(TRANS_CODE);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return "pay_for_capital_allocation".equals(paymentInfo.getSubBizType());
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金调拨(IESI109006)", "PaymentImpl_7", PROJECT, new Object[0]);
    }
}
