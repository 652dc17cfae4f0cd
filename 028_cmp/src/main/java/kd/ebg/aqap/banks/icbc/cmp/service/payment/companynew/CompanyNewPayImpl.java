package kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_PayParser;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.PayentPacker;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 企业支付指令提交(PAYENT压缩接口)；结果由 CompanyNewQueryPayImpl（QPAYENT）查询
 */
public class CompanyNewPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyNewQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return PayentPacker.isCompanyPayment(paymentInfo) && BankBusinessConfig.isUseZipInterface() && !BankBusinessConfig.isSinglePay();
    }

    @Override
    public String pack(BankPayRequest request) {
        return PayentPacker.pack(request.getPaymentInfos(), "1", true);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        ICBC_CMP_PayParser.parsePayNew(request.getPaymentInfos(), responseStr);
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
        return PayentPacker.TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("企业支付指令提交(PAYENT压缩接口)", "CompanyNewPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
