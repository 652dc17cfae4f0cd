/*
 * Supplies sequence numbers for the Bank of China global channel, and both its batch and its
 * detail sequence methods return a fresh value from Sequence.gen8Sequence. Batch and detail IDs
 * therefore come from the same generator.
 */
package kd.ebg.aqap.banks.boc.net.global;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;

public class BankBatchSeqIdCreator implements IBankBatchSeqIDCreator, IBankDetailSeqIDCreator {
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
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("中国银行自定义流水号生成器","BankBatchSeqIdCreator_0","ebg-aqap-banks-boc-net-global");
    }
}
