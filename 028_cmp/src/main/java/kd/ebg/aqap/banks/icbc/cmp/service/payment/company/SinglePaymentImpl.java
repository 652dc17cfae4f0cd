/*
 * Non-batch PAYENT submission (onlBatF "2", uncompressed), one payment per package. It matches any
 * company payment when single-payment mode is on, regardless of the compressed-interface setting;
 * the batch and compressed submitters both exclude single-payment mode.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 企业支付指令提交(PAYENT非批量)，每次一笔；结果由 CompanyQueryPayImpl（QPAYENT）查询
 */
public class SinglePaymentImpl extends PayentPayImpl {

    public SinglePaymentImpl() {
        super("2", false);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return PayentPacker.isCompanyPayment(paymentInfo) && BankBusinessConfig.isSinglePay();
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("企业支付指令提交(PAYENT非批量)，每次一笔", "SinglePaymentImpl_0", "ebg-aqap-banks-icbc-cmp", new Object[0]);
    }
}
