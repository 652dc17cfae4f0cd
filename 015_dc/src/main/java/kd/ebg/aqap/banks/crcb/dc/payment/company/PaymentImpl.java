/*
 * Submits corporate transfers to the bank, one payment per request. pack turns the request's
 * payment infos into a message with PayPacker, and the connection is set up to send that message
 * as UTF-8 XML. parse hands the reply to PayParser and then wraps the same payment infos in the
 * response. Status checks for these payments go through the QueryPayImpl in this package.
 */
package kd.ebg.aqap.banks.crcb.dc.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public String getDeveloper() {
        return "ExampleVendor.Developer";
    }

    @Override
    public String getBizCode() {
        return "CL0006,CL0005";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同行转账，跨行转账", "PaymentImpl_0", "ebg-aqap-banks-crcb-dc", new Object[]{});
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The header marks the body as UTF-8 XML text and is set after the base configuration has
        // run.
        factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");
    }

    @Override
    public int getBatchSize() {
        // A batch size of 1 keeps each packed transfer message to a single payment info.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return new PayPacker().packPay(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PayParser parser = new PayParser();
        parser.parsePay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        // Nothing is read back from parsePay, and the response is built from the request's own
        // payment infos, so the results the parser reports end up on those same objects.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
}
