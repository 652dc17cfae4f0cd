/*
 * Queries the result of payroll batches sent by SalaryPayImpl. pack builds the query text with
 * GxnxPacker.packQuerySalaryPay from the BankPayRequest. parse maps the bank's reply into an
 * EBBankPayResponse with GxnxParser.parseQuerySalaryPay.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    /**
     * Reports 1000 items per batch, matching SalaryPayImpl's batch size rather than the size of
     * one used by the transfer queries.
     */
    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public String pack(BankPayRequest request) {
        return GxnxPacker.packQuerySalaryPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return GxnxParser.parseQuerySalaryPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "3004S/R";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("工资代发查询", "SalaryQueryPayImpl_0", "ebg-aqap-banks-gxnx-dc");
    }
}
