/*
 * Uncompressed QPAYPER query in batches of up to 150, following only payments recorded as
 * submitted by PAYPERIndividualPayImpl; all other behaviour comes from IcbcQueryPayImpl.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.IcbcQueryPayImpl;

/**
 * 对私付款指令查询(QPAYPER)：查询 PAYPERIndividualPayImpl 提交的付款
 */
public class PAYPERIndividualQueryPayImpl extends IcbcQueryPayImpl {

    private static final String TRANS_CODE = "QPAYPER";

    public PAYPERIndividualQueryPayImpl() {
        super(TRANS_CODE, 150, false, PAYPERIndividualPayImpl.class);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私付款指令查询(QPAYPER)：查询 PAYPERIndividualPayImpl 提交的付款", "PAYPERIndividualQueryPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
