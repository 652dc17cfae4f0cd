/*
 * Binds the shared agent result query to N03020 and to payments that IndividualPayImpl sent.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.payment.CMBAgentInfoQueryPayImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 查询代发（工资除外，N03020）的支付结果：先按业务参考号查批次（GetAgentInfo），
 * 得到流程实例号（银行参考号）后按它查每笔明细（GetAgentDetail）。
 */
public class IndividualQueryPayImpl extends CMBAgentInfoQueryPayImpl {

    public IndividualQueryPayImpl() {
        super("N03020");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询代发（工资除外）的支付结果", "IndividualQueryPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A payment recorded under SingleIndividualPayImpl's name does not match here;
        // SingleIndividualQueryPayImpl claims it.
        return IndividualPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName());
    }
}
