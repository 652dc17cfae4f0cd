/*
 * Sends payroll payments. pack builds the batch request text with GxnxPacker.packSalaryPay. parse
 * reads the bank's reply into an EBBankPayResponse with GxnxParser.parseSalaryPay.
 * defaultQueryClass names SalaryQueryPayImpl as the class that checks the outcome. Unlike the
 * transfer classes, which report a batch size of one, it reports batches of many items.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.payment.salary;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 工资代发
 */
public class SalaryPayImpl extends AbstractPayImpl implements IPay {
    /**
     * Reports a batch size of 1000, the same figure SalaryQueryPayImpl reports, so a payroll
     * payment and its query are sized alike.
     */
    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return GxnxPacker.packSalaryPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return GxnxParser.parseSalaryPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "3003S/R";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("工资代发", "SalaryPayImpl_0", "ebg-aqap-banks-gxnx-dc");
    }

    /**
     * Answers false for every PaymentInfo.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
