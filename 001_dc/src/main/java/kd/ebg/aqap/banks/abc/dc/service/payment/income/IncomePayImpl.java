/*
 * Batch collection: unlike the single-payment classes it keeps the inherited BATCH_SIZE limit per
 * batch, and it overrides getDcFlag to return DC_COLLECT in place of the inherited default.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.income;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 批量收款（批扣）：从各 Dtl 的对方账户收取款项到本方账户，收付方向为 C。
 */
public class IncomePayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT31";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量收款", "IncomePayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        return BATCH_SIZE;
    }

    @Override
    protected String getDcFlag() {
        return DC_COLLECT;
    }
}
