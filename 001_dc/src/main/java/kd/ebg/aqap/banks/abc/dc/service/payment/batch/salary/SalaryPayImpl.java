/*
 * Salary disbursement trade CFRT23, using the shared AbstractABCPayImpl packing and parsing.
 */
package kd.ebg.aqap.banks.abc.dc.service.payment.batch.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.abc.dc.service.payment.AbstractABCPayImpl;

/**
 * 农业银行企业代理代发：合并的同行代发工资。
 */
public class SalaryPayImpl extends AbstractABCPayImpl {

    @Override
    public String getBizCode() {
        return "CFRT23";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("企业代理代发", "SalaryPayImpl_0", PROJECT, new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // Up to BATCH_SIZE payments share one request.
        return BATCH_SIZE;
    }
}
