/*
 * Compressed QPAYENT query in batches of up to 1000, following only payments whose recorded
 * implementation is CompanyNewPayImpl; the zip flag makes it use the compressed packer and parser.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.IcbcQueryPayImpl;

/**
 * 企业支付指令查询(QPAYENT压缩接口)：查询 CompanyNewPayImpl 提交的付款
 */
public class CompanyNewQueryPayImpl extends IcbcQueryPayImpl {

    private static final String TRANS_CODE = "QPAYENT";

    public CompanyNewQueryPayImpl() {
        super(TRANS_CODE, 1000, true, CompanyNewPayImpl.class);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("企业支付指令查询(QPAYENT压缩接口)：查询 CompanyNewPayImpl 提交的付款", "CompanyNewQueryPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
