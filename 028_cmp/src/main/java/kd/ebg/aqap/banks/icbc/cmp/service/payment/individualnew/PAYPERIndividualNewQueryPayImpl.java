/*
 * Polls the status of payments sent through the QPAYPER transaction code. pack hands the request's
 * payment list and the code to ICBC_CMP_QueryPayPacker.packQueryPayNew. parse passes the list and
 * the reply to ICBC_CMP_QueryPayParser.parseQueryPayNew, then wraps the same list in the response.
 * The batch size of 1000 and the form-urlencoded header match the submission side.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.individualnew;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayPacker;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PAYPERIndividualNewQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final String transCode = "QPAYPER";

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私付款查询", "PAYPERIndividualNewQueryPayImpl_0", "ebg-aqap-banks-icbc-cmp",
                new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches payments whose stored implementation class name equals IndividualNewPayImpl's
        // full name, ignoring case. A null stored name throws NullPointerException.
        return paymentInfo.getImplClassName().equalsIgnoreCase(IndividualNewPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest request) {
        return ICBC_CMP_QueryPayPacker.packQueryPayNew(request.getPaymentInfos(), transCode);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The parser's return value is ignored; the response wraps the request's own list.
        ICBC_CMP_QueryPayParser.parseQueryPayNew(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
