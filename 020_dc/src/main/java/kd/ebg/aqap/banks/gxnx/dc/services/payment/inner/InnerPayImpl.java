/*
 * Handles same-bank transfer payments. pack turns a BankPayRequest into request text through
 * GxnxPacker.packSameBankPay. parse reads the bank's reply into an EBBankPayResponse through
 * GxnxParser.parseSameBankPay, and it is given the original request along with the reply.
 * defaultQueryClass pairs this payment with InnerQueryPayImpl, which handles the matching status
 * query.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.payment.inner;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class InnerPayImpl extends AbstractPayImpl implements IPay {
    /**
     * Reports a batch size of one, the same size InnerQueryPayImpl reports for its query.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InnerQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return GxnxPacker.packSameBankPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return GxnxParser.parseSameBankPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "2001S/R";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "InnerPayImpl_0", "ebg-aqap-banks-gxnx-dc");
    }

    /**
     * Answers false for every PaymentInfo, whatever its contents.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
