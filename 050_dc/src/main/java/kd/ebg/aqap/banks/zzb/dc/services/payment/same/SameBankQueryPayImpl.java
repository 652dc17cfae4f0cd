/*
 * Same-bank transfer result query: the shared transfer query with transaction code
 * B2EInnerTransferQry and resource prefix SameBankQueryPayImpl, adding only its description.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.same;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.payment.ZZBTransferQueryPayImpl;

/**
 * 行内转账结果查询
 * 按付款时的请求流水号（银行明细流水号）逐笔查询
 */
public class SameBankQueryPayImpl extends ZZBTransferQueryPayImpl {

    private static final String TRANCODE = "B2EInnerTransferQry";

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    public SameBankQueryPayImpl() {
        super(TRANCODE, "SameBankQueryPayImpl");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账结果查询", "SameBankQueryPayImpl_1", PROJECT, new Object[0]);
    }
}
