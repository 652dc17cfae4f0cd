/*
 * Handles cross-bank transfer payments. pack builds the request text through
 * GxnxPacker.packDiffBankPay. parse reads the bank's reply into an EBBankPayResponse through
 * GxnxParser.parseDiffBankPay, with the original request passed alongside. defaultQueryClass ties
 * the payment to OutterQueryPayImpl for status queries, and both classes use the same GxnxPacker
 * and GxnxParser utilities as the same-bank pair.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.payment.outter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class OutterPayImpl extends AbstractPayImpl implements IPay {
    /**
     * Reports a batch size of one, matching OutterQueryPayImpl.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return OutterQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return GxnxPacker.packDiffBankPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return GxnxParser.parseDiffBankPay(request, responseStr);
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "2002S/R";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "OutterPayImpl_0", "ebg-aqap-banks-gxnx-dc");
    }

    /**
     * Answers false for any PaymentInfo passed in.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
