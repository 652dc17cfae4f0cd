/*
 * Builds and reads the status query for cross-bank transfers sent by OutterPayImpl. pack turns a
 * BankPayRequest into query text with GxnxPacker.packQueryDiffBankPay. parse maps the reply,
 * together with the request, into an EBBankPayResponse with GxnxParser.parseQueryDiffBankPay.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.payment.outter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public class OutterQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        return GxnxPacker.packQueryDiffBankPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return GxnxParser.parseQueryDiffBankPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    /**
     * This business code for the query differs from the 2002S/R code that OutterPayImpl reports
     * for the payment itself.
     */
    @Override
    public String getBizCode() {
        return "1006S/R";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账查询", "OutterQueryPayImpl_0", "ebg-aqap-banks-gxnx-dc");
    }
}
