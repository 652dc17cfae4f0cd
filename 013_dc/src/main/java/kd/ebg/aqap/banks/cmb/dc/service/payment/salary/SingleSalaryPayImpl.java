/*
 * Sets N03010 and the BUSMOD4Salary parameter on CMBAgentRequestPayImpl. It keeps the parent's
 * empty C_TRSTYP and the unchanged explanation, so a "|key" suffix is sent as it stands.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.payment.CMBAgentRequestPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;

/**
 * 付款类 单笔代发工资：与 SalaryPayImpl 同一报文（AgentRequest，N03010），每批一笔；
 * 业务参考号按 PaymentUtil.getAgentYurref，与查询结果的匹配键一致。
 */
public class SingleSalaryPayImpl extends CMBAgentRequestPayImpl {

    public SingleSalaryPayImpl() {
        // BUSMOD is read from BUSMOD4Salary, the same parameter SalaryBatchPayImpl uses.
        super("N03010", "BUSMOD4Salary");
    }

    @Override
    public int getBatchSize() {
        // One payment per request, so TOTAL is "1" and SUM is that payment's amount.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SingleSalaryQueryPayImpl.class;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔代发工资;交易码是AgentRequest,N03010", "SingleSalaryPayImpl_0", "ebg-aqap-banks-cmb-dc");
    }

    @Override
    protected String busmodMissingText() {
        return ResManager.loadKDString("请维护代发工资的'业务模式编号'", "SingleSalaryPayImpl_1", "ebg-aqap-banks-cmb-dc");
    }
}
