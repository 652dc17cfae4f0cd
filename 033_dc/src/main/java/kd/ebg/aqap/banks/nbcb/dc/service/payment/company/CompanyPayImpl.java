/*
 * Sends single company payments. pay delegates to the inherited doBiz, while pack and parse hand
 * the first payment to PayPacker and PayParser. configFactory sets the HTTP path and content type
 * through NBCBEBankDataHelper. match returns false, so this class is not chosen by matching single
 * payments; its results are checked by CompanyQueryPayImpl.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 单位付款：行内转账、跨行汇款、资金调拨（由付款前置处理选择），单笔发送，结果由 CompanyQueryPayImpl 确认
 */
public class CompanyPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * 解析只处理第一笔付款，每包一笔
     */
    @Override
    public int getBatchSize() {
        // PayPacker builds the request from the first payment only, so a batch size of 1 keeps any
        // payment from being left out.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        // Both service names joined by a comma:
        // srv006_singleInnerTransfer,srv007_singleOuterTransfer.
        return PayPacker.INNER_TRANSFER + "," + PayPacker.OUTER_TRANSFER;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单位付款（行内转账、跨行汇款）", "CompanyPayImpl_0", "ebg-aqap-banks-nbcb-dc");
    }

    /**
     * 由付款前置处理按业务类型指定，不参与按单笔匹配
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        return PayPacker.packPay(request.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return PayParser.parsePay(request.getPaymentInfos(), responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Applies the same path and content type used by CompanyQueryPayImpl.
        NBCBEBankDataHelper.configConnection(factory);
    }
}
