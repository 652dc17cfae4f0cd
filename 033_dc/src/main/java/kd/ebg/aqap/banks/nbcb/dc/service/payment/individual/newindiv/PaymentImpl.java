/*
 * Binds the single cross-bank remittance to the payment framework. pay runs the inherited doBiz,
 * while pack and parse pass the request's payment list to PayPacker and PayParser, and
 * configFactory applies the shared connection settings. defaultQueryClass names
 * QueryPaymentPayImpl as the status query class for these payments.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.newindiv;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "dev_alpha";
    }

    @Override
    public String getBizCode() {
        // This must stay equal to the service name that PayPacker writes into the request header.
        return "srv007_singleOuterTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("1.3.6.跨行汇款","PaymentImpl_0","ebg-aqap-banks-nbcb-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        return PayPacker.packPay(request.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return PayParser.parsePay(request.getPaymentInfos(), responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // This is the same connection setup that QueryPaymentPayImpl uses, so submission and query
        // share one configuration.
        NBCBEBankDataHelper.configConnection(factory);
    }

}
