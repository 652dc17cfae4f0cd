/*
 * Builds and reads the status query for same-bank transfers sent by InnerPayImpl. pack produces
 * the query text with GxnxPacker.packQuerySameBankPay, using the same BankPayRequest type the
 * payment uses. parse turns the reply into an EBBankPayResponse with
 * GxnxParser.parseQuerySameBankPay.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.payment.inner;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public class InnerQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        return GxnxPacker.packQuerySameBankPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return GxnxParser.parseQuerySameBankPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "1005S/R";
    }

    /**
     * The Chinese text is the default description, and the key and resource project select a
     * localized entry when one exists.
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账查询", "InnerQueryPayImpl_0", "ebg-aqap-banks-gxnx-dc");
    }
}
