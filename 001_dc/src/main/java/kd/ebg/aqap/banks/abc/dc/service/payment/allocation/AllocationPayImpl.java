/*
 * Same-bank fund allocation trade CFRT03, using AbstractABCPayImpl's packing and parsing
 * unchanged.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 资金调拨（同行）：资金调拨不走公对公标准模式时的行内转账，一次一笔。
 */
public class AllocationPayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT03";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金调拨", "AllocationPayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // One payment per request, so each allocation gets its own batch ID and response.
        return 1;
    }
}
