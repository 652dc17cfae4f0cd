/*
 * Compressed PAYENT submission (onlBatF "1", zip on) in packages of up to 1000. It takes a company
 * payment only when the compressed interface is on and single-payment mode is off. Together with
 * CompanyPayImpl and SinglePaymentImpl, each company payment is therefore claimed by exactly one
 * of the three.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.companynew;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.PayentPacker;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.company.PayentPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 企业支付指令提交(PAYENT压缩接口)；结果由 CompanyNewQueryPayImpl（QPAYENT）查询
 */
public class CompanyNewPayImpl extends PayentPayImpl {

    public CompanyNewPayImpl() {
        super("1", true);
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
    public String getBizDesc() {
        return ResManager.loadKDString("企业支付指令提交(PAYENT压缩接口)", "CompanyNewPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
