/*
 * Batch PAYENT submission for company payments, with onlBatF "1", no compression, and the batch
 * size read from configuration each time it is asked for. It claims a company payment only when
 * neither the compressed interface nor single-payment mode is enabled.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 企业支付指令提交(PAYENT)，按配置的每批笔数批量提交；结果由 CompanyQueryPayImpl（QPAYENT）查询
 */
public class CompanyPayImpl extends PayentPayImpl {

    public CompanyPayImpl() {
        super("1", false);
    }

    @Override
    public int getBatchSize() {
        return BankBusinessConfig.getPayentBatchNum();
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return PayentPacker.isCompanyPayment(paymentInfo) && !BankBusinessConfig.isUseZipInterface() && !BankBusinessConfig.isSinglePay();
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("企业支付指令提交(PAYENT)，按配置的每批笔数批量提交", "CompanyPayImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
