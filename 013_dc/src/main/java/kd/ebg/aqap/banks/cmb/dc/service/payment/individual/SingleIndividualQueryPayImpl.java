/*
 * Inherits the N03020 query unchanged and differs only in its description and in which payments it
 * claims.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 查询单笔代发（工资除外）的支付结果，报文与 IndividualQueryPayImpl 相同。
 */
public class SingleIndividualQueryPayImpl extends IndividualQueryPayImpl {

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询单笔代发（工资除外）的支付结果", "SingleIndividualQueryPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // It claims only payments recorded under SingleIndividualPayImpl's name, ignoring case.
        return SingleIndividualPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName());
    }
}
