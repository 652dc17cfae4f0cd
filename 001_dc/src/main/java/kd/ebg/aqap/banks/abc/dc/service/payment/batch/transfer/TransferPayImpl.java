/*
 * Cross-bank batch trade CFRT22; only its code, description and batch size differ from
 * AbstractABCPayImpl.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.batch.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 批量转账：多笔付款转批量（isTrans2Batch）时的跨行付款。
 */
public class TransferPayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT22";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账", "TransferPayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // Up to BATCH_SIZE payments share one request.
        return BATCH_SIZE;
    }
}
