/*
 * Checks the status of a single out-of-bank transfer under service code CBE020105. pack hands the
 * payments and that code to GLBTransforQueryPacker. parse passes the raw reply to
 * GLBTransforQueryParser, which is expected to update the same PaymentInfo objects. The response
 * then wraps the request's own payment list.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment.otherbank;

import kd.ebg.aqap.banks.glb.dc.services.utils.GLBTransforQueryPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBTransforQueryParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

public class QryTransferOtherBankImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QryTransferOtherBankImpl.class);

    @Override
    public int getBatchSize() {
        // Returns 0 here, unlike the paying side, which allows one payment per request.
        return 0;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "CBE020105";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    public void configFactory(ConnectionFactory factory) {
        // Same endpoint and XML content type as TransferOtherBankImpl, so the query goes to the
        // same bank service address.
        factory.setUri("/corporbank/httpAccess");//设置URL
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");//设置请求头信息
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        return GLBTransforQueryPacker.packQueryPay(paymentInfos, getBizCode());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        PaymentInfo[] paymentInfoAsArray = bankPayRequest.getPaymentInfoAsArray();
        // The parser's return value is not used; the state it records on the payment objects is
        // what reaches the caller through the response built below.
        GLBTransforQueryParser.parseQueryPay(paymentInfoAsArray, response);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
}
