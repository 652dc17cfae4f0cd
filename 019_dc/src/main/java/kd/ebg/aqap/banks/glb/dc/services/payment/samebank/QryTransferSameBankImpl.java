package kd.ebg.aqap.banks.glb.dc.services.payment.samebank;

import kd.ebg.aqap.banks.glb.dc.services.utils.GLBTransforQueryPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBTransforQueryParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Status query for a same-bank transfer; it finds the payment by the orderFlowNo that the transfer
 * parser saved, so it can only run after a transfer response has been parsed.
 */
public class QryTransferSameBankImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(QryTransferSameBankImpl.class);

    @Override
    public int getBatchSize() {
        return 0;
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The transaction code passed in becomes the serviceId in the signed head, so it has to
        // match the code the bank routes on.
        return GLBTransforQueryPacker.packQueryPay(bankPayRequest.getPaymentInfoAsArray(), this.getBizCode());
    }

    /**
     * 解析银行响应报文并更新交易状态
     * Parses the bank's response message and updates the payment states
     *
     * @param bankPayRequest   The general request包含一次请求的所有关键数据 which includes all key data in one request
     * @param rspStr           The bank's response响应的报文 text
     * @return the response built from the request's payment infos
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // The parser writes state into the same PaymentInfo objects, so the response below carries
        // those updated states.
        GLBTransforQueryParser.parseQueryPay(paymentInfos, rspStr);

        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * 交易代码
     * @return the transaction code
     */
    @Override
    public String getBizCode() {
        return "CBE020105";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same endpoint and content type as the transfer itself; only the serviceId in the head
        // tells the two requests apart.
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }
}
