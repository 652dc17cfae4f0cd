/*
 * Supplies each payment's detail sequence ID from Sequence.gen16Sequence and describes itself with
 * a fixed developer, an empty business code and a localised description.
 */
package kd.ebg.aqap.banks.czccb.dc.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;

/**
 * 付款明细流水号：16 位数字，付款报文以 "CYJT" 加它作为订单流水号（orderFlowNo），结果查询以同一值查找。
 */
public class CZCCB_BankDetailSeqIdCreator implements IBankDetailSeqIDCreator {

    @Override
    public String getBankDetailSeqID() {
        // The "CYJT" prefix is added by the packers, so this bare value is what the payment keeps
        // as its detail ID.
        return Sequence.gen16Sequence();
    }

    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款明细流水号生成器", "CZCCB_BankDetailSeqIdCreator_0", "ebg-aqap-banks-czccb-dc", new Object[0]);
    }
}
