/*
 * Queries the status of payments submitted by IndividualPayImpl, using transaction code QPAYPER.
 * queryPay hands the request to the superclass's doBiz. pack delegates to the shared query packer
 * with the request's payments and this code. parse passes the response to the shared query parser
 * and returns a response built from the same payment list. match links a payment to this class
 * through the implementing class name recorded on it.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayPacker;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 对私付款查询
 */
public class IndividualQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return super.doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // Upper bound on payments per query batch; it equals the pay side's batch size of 200.
        return 200;
    }

    @Override
    public String getDeveloper() {
        return "dev user";
    }

    @Override
    public String getBizCode() {
        return "QPAYPER";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对私付款查询",
                "IndividualQueryPayImpl_0",
                "ebg-aqap-banks-icbc-cmp",
                new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        super.configFactory(connectionFactory);
        // Same form-encoded content type as the pay side.
        connectionFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");//http的header
    }

    /**
     * Compares the recorded class name case-insensitively with IndividualPayImpl's name, so
     * renaming or moving that class unlinks payments recorded under the old name; a null name
     * throws NullPointerException.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //由IndividualPayImpl提交的付款 && 未启用压缩接口
        return paymentInfo.getImplClassName().equalsIgnoreCase(IndividualPayImpl.class.getName())
                && !BankBusinessConfig.isUseZipInterface()
                ;
    }

    @Override
    public String pack(BankPayRequest request) {
        return ICBC_CMP_QueryPayPacker.packQueryPay(request.getPaymentInfos(), getBizCode());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        ICBC_CMP_QueryPayParser.parseQueryPay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
