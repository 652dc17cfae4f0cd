/*
 * Status query for fund allocation transfers; it differs from HSBQueryPayImpl only in its
 * description, so the 200205 message and state mapping are shared.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HSBQueryPayImpl;

/**
 * 资金划拨结果查询（200205交易）：按付款时的请求流水号查询交易流水状态
 */
public class AllocationQueryPayImpl extends HSBQueryPayImpl {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金划拨结果查询(200205交易)", "AllocationQueryPayImpl_0", "ebg-aqap-banks-hsb-dc", new Object[0]);
    }
}
