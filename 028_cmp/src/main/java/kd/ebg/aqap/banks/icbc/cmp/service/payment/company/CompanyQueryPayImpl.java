/*
 * Uncompressed QPAYENT query in batches of up to 1000, matching payments submitted by
 * CompanyPayImpl or SinglePaymentImpl, the two uncompressed PAYENT submitters.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.IcbcQueryPayImpl;

/**
 * 企业支付指令查询(QPAYENT)：查询 CompanyPayImpl、SinglePaymentImpl 提交的付款
 */
public class CompanyQueryPayImpl extends IcbcQueryPayImpl {

    private static final String TRANS_CODE = "QPAYENT";

    public CompanyQueryPayImpl() {
        // CompanyNewQueryPayImpl uses the same code with the compressed flag, so the flag and the
        // class list are what separate the two queries.
        super(TRANS_CODE, 1000, false, CompanyPayImpl.class, SinglePaymentImpl.class);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("企业支付指令查询(QPAYENT)：查询 CompanyPayImpl、SinglePaymentImpl 提交的付款", "CompanyQueryPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
