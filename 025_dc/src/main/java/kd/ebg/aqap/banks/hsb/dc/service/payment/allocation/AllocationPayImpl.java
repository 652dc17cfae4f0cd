/*
 * Selects the 300216 fund allocation transfer for payments that isAllocation accepts, and names
 * AllocationQueryPayImpl as the class that queries their final status. Message building is
 * inherited from HSBSinglePayImpl unchanged, with no extra body fields.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HSBSinglePayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 资金划拨（300216交易）：单笔转账，受理结果为已提交，最终状态由 AllocationQueryPayImpl（200205交易）查询确定
 */
public class AllocationPayImpl extends HSBSinglePayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AllocationQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isAllocation(paymentInfo);
    }

    @Override
    public String getBizCode() {
        // The inherited pack sends this as tr_code.
        return "300216";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金划拨(300216交易)", "AllocationPayImpl_0", "ebg-aqap-banks-hsb-dc", new Object[0]);
    }
}
