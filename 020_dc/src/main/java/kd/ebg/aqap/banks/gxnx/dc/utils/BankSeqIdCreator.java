/*
 * Supplies bank-side sequence IDs for payments, both the batch ID and each detail ID, by calling
 * Sequence.gen8Sequence once per request. Both kinds come from the same generator, and this code
 * keeps no link between a batch ID and its detail IDs.
 */
package kd.ebg.aqap.banks.gxnx.dc.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;

public class BankSeqIdCreator implements IBankBatchSeqIDCreator, IBankDetailSeqIDCreator {
    @Override
    public String getBankBatchSeqID() {
        return Sequence.gen8Sequence();
    }

    @Override
    public String getBankDetailSeqID() {
        return Sequence.gen8Sequence();
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款流水号生成器", "BankSeqIdCreator_0", "ebg-aqap-banks-gxnx-dc");
    }
}
