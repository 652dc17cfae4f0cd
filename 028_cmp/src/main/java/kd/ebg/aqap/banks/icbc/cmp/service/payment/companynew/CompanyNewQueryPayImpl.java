package kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayPacker;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 企业支付指令查询(QPAYENT压缩接口)：查询 CompanyNewPayImpl 提交的付款
 */
public class CompanyNewQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final String TRANS_CODE = "QPAYENT";

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return CompanyNewPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName());
    }

    @Override
    public String pack(BankPayRequest request) {
        return ICBC_CMP_QueryPayPacker.packQueryPayNew(request.getPaymentInfos(), TRANS_CODE);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        ICBC_CMP_QueryPayParser.parseQueryPayNew(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("企业支付指令查询(QPAYENT压缩接口)：查询 CompanyNewPayImpl 提交的付款", "CompanyNewQueryPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
