/*
 * Same-bank batch trade CFRT21; only its code, description and batch size differ from
 * AbstractABCPayImpl.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.batch.inner;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 行内批量付款：多笔付款转批量（isTrans2Batch）时的同行付款。
 */
public class InnerPayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT21";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内批量付款", "InnerPayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // Up to BATCH_SIZE payments share one request.
        return BATCH_SIZE;
    }
}
