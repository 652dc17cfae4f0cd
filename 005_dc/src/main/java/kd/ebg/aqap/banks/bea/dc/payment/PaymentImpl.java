package kd.ebg.aqap.banks.bea.dc.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bea.dc.utils.BeaPacker;
import kd.ebg.aqap.banks.bea.dc.utils.BeaParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Single transfer payment, business code 2101, handling every payment of this bank one at a time;
 * its status is confirmed by QueryPaymentImpl.
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return BeaPacker.BIZ_PAY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账支付(2101)", "PaymentImpl_0",
                "ebg-aqap-banks-bea-dc");
    }

    /**
     * The only payment implementation of the bank, so it takes every payment.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    /**
     * One payment per request: the bank answers a single TRAN_FLAG for the message.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Its statuses are confirmed one payment per query, matching the batch size of 1 here.
        return QueryPaymentImpl.class;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The pay and the query post to the same servlet path. Change both classes together.
        factory.setUri("/bcdlserver/bcdlserverServlet");
        // The declared charset is the one BeaPacker encodes the body with, so the bank reads the
        // bytes as they were written.
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils
                .getCharset());
    }

    @Override
    public String pack(BankPayRequest request) {
        return BeaPacker.packPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The request is passed along so the single answer can be tied to its one payment.
        return BeaParser.parsePay(request, responseStr);
    }
}
