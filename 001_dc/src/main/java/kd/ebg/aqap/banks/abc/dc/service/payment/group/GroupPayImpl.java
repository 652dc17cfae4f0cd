/*
 * Group account pool transfer, one payment per batch: it supplies the inherited AbstractABCPayImpl
 * flow with its business code, localized description and a batch size of 1, and inherits the rest.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.group;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 集团公户池资金归集（公转公）：付款方和收款方都是集团公户池账户时的付款，一次一笔。
 */
public class GroupPayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT04";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("集团公户池归集", "GroupPayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }
}
