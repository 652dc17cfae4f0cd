/*
 * Submits individual salary payments in batches of up to 200. pack builds one salary message for
 * all payment infos in the request through RequestPacker. parse takes the body area of the XML
 * reply with JDOMHelper and reduces it to a field map with submitSalaryMessage. It then lets
 * parserSalaryMessage apply the result to the request's payment infos. Status checks for these
 * payments go through the QueryPayImpl in this package.
 */
package kd.ebg.aqap.banks.crcb.dc.payment.individual;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.helper.JDOMHelper;
import kd.ebg.aqap.banks.crcb.dc.helper.RequestPacker;
import kd.ebg.aqap.banks.crcb.dc.helper.ResponseParser;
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
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("工资代发", "PaymentImpl_1", "ebg-aqap-banks-crcb-dc", new Object[]{});
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {

        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");
    }

    @Override
    public int getBatchSize() {
        // Up to 200 payment infos can share one salary message, against a single payment per
        // message for corporate transfers.
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return RequestPacker.getPaySalaryMessage(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        Map<String, Object> resBankMessage = JDOMHelper.getBodyData(rspStr);
        Map<String, Object> map = ResponseParser.submitSalaryMessage(resBankMessage);
        // Both the raw reply and the extracted map are passed in. The salary query in this program
        // calls the same parserSalaryMessage, with a map built by submitQuerySalaryMessage
        // instead.
        ResponseParser.parserSalaryMessage(bankPayRequest.getPaymentInfoAsArray(), rspStr, map);

        // The response wraps the request's own payment infos, so it carries whatever the parser
        // set on them.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
}
