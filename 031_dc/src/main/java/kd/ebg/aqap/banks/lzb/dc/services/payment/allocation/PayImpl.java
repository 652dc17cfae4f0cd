/*
 * Fund allocation transfer that uses the shared packing without payee bank or flag fields, since
 * neither hook is overridden; a payment is handled here when the base class's isAllocation accepts
 * it.
 */
package kd.ebg.aqap.banks.lzb.dc.services.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.payment.LZBTransferPayImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 资金调拨（300216）：同一客户名下账户间的单笔划拨，受理后由 200205 查询最终状态
 */
public class PayImpl extends LZBTransferPayImpl {

    @Override
    protected String batchNotSupportedText() {
        return ResManager.loadKDString("资金调拨不支持批量", "PayImpl_5", "ebg-aqap-banks-lzb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isAllocation(paymentInfo);
    }

    @Override
    public String getBizCode() {
        return "300216";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金调拨(300216)", "PayImpl_4", "ebg-aqap-banks-lzb-dc");
    }
}
