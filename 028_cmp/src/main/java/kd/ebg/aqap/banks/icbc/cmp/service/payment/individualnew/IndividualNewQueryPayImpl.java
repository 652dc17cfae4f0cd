/*
 * Queries the status of payments sent through IndividualNewPayImpl under the QPAYPER transaction
 * code. It passes that code, its settings and the paying class to the shared ICBC query logic in
 * IcbcQueryPayImpl, and supplies only its own description.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.IcbcQueryPayImpl;

/**
 * 对私付款汇总记账指令查询(QPAYPER压缩接口)：查询 IndividualNewPayImpl 提交的付款
 */
public class IndividualNewQueryPayImpl extends IcbcQueryPayImpl {

    private static final String TRANS_CODE = "QPAYPER";

    public IndividualNewQueryPayImpl() {
        super(TRANS_CODE, 1000, true, IndividualNewPayImpl.class);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私付款汇总记账指令查询(QPAYPER压缩接口)：查询 IndividualNewPayImpl 提交的付款", "IndividualNewQueryPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
