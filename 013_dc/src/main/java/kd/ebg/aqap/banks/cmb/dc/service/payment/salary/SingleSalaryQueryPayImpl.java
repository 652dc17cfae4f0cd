/*
 * Binds the shared agent result query to N03010 and to payments that SingleSalaryPayImpl sent.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.payment.CMBAgentInfoQueryPayImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 查询单笔代发工资（N03010）的支付结果：先按业务参考号查批次，得到流程实例号（银行参考号）后查明细。
 */
public class SingleSalaryQueryPayImpl extends CMBAgentInfoQueryPayImpl {

    public SingleSalaryQueryPayImpl() {
        // Sent as BUSCOD only in the batch lookup; the detail lookup uses the process number
        // alone.
        super("N03010");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询单笔代发工资的支付结果", "SingleSalaryQueryPayImpl_0", "ebg-aqap-banks-cmb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // It claims only payments recorded under SingleSalaryPayImpl's name, ignoring case.
        return SingleSalaryPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName());
    }
}
