/*
 * Supplies each payment's bank detail sequence id from Sequence.gen16Sequence. The acknowledgement
 * handler and the payment query later find payments by this id, and getBizCode returns an empty
 * string.
 */
package kd.ebg.aqap.banks.ocbcsg.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;

/**
 * 付款明细流水号：16 位数字，付款文件的 reference No 字段为 16 位，回执按同一值返回付款状态
 */
public class OCBCSG_DC_BankDetailSeqIDCreator implements IBankDetailSeqIDCreator {

    @Override
    public String getBankDetailSeqID() {
        return Sequence.gen16Sequence();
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
        return ResManager.loadKDString("付款明细流水号生成器", "OCBCSG_DC_BankDetailSeqIDCreator_0", "ebg-aqap-banks-ocbcsg-dc");
    }
}
