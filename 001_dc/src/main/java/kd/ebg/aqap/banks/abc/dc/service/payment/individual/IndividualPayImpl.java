/*
 * Single personal payment, one per batch: it gives the inherited pay flow its business code,
 * localized description and batch size 1, and the job test routes a same-bank payment marked
 * individual here.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 单笔通用付款（对私）：同行对私及资金调拨按公对公标准模式时的对私付款，一次一笔。
 */
public class IndividualPayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT01";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔对私付款", "IndividualPayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }
}
