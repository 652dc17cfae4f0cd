/*
 * Asks the bank for the result of one earlier payment. Each request is built by
 * BeaPacker.packQueryPay, posted to the same servlet and content type as PaymentImpl, and read by
 * BeaParser.parseQueryPay into the payment's response.
 */
package kd.ebg.aqap.banks.bea.dc.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bea.dc.utils.BeaPacker;
import kd.ebg.aqap.banks.bea.dc.utils.BeaParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

/**
 * Payment result query, business code 2102, one payment per query by the serial number it was
 * sent with.
 */
public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        // Shares the 2102 code with the packer, which writes it into opName.
        return BeaPacker.BIZ_QUERY_PAY;
    }

    @Override
    public String getBizDesc() {
        // Localized under the bank's own resource project.
        return ResManager.loadKDString("转账支付结果查询(2102)", "QueryPaymentImpl_0",
                "ebg-aqap-banks-bea-dc");
    }

    /**
     * The answer carries one TRAN_FALG, so each query covers a single payment.
     */
    @Override
    public int getBatchSize() {
        // packQueryPay reads only the first payment of the request, so a larger batch would leave
        // the rest unqueried.
        return 1;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Base settings are applied first; the URI and header below then override them.
        super.configFactory(factory);
        factory.setUri("/bcdlserver/bcdlserverServlet");
        // Uses the request charset, the same one BeaPacker encodes the XML in, so the declared and
        // actual encodings agree.
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils
                .getCharset());
    }

    @Override
    public String pack(BankPayRequest request) {
        // Needs the payment's submit time for TRAN_DATE; without one, the date is sent empty.
        return BeaPacker.packQueryPay(request);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return BeaParser.parseQueryPay(request, responseStr);
    }
}
