/*
 * Other-bank transfer result query: the shared transfer query with transaction code
 * B2EOuterTransferQry and resource prefix OtherQueryPayImpl, adding only its description.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.other;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.payment.ZZBTransferQueryPayImpl;

/**
 * 跨行转账结果查询
 * 按付款时的请求流水号（银行明细流水号）逐笔查询
 */
public class OtherQueryPayImpl extends ZZBTransferQueryPayImpl {

    private static final String TRANCODE = "B2EOuterTransferQry";

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    public OtherQueryPayImpl() {
        super(TRANCODE, "OtherQueryPayImpl");
    }

    @Override
    public String getBizDesc() {
        // Key _1, because the base class already uses _0 for the failure text.
        return ResManager.loadKDString("跨行转账结果查询", "OtherQueryPayImpl_1", PROJECT, new Object[0]);
    }
}
