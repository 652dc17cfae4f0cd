/*
 * Queries the outcome of payments sent through CompanyPayImpl. pack builds the query for the first
 * payment's bank detail sequence ID, using the same N02031 or N02041 code that the pay side chose.
 * parse updates the request's payments through one of two CMB_DC_QueryPayParser methods before
 * wrapping them in the response.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayPacker;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * One payment per query; pack looks only at the first entry.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "GetPaymentInfo";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("同步付款接口", "CompanyQueryPayImpl_0",
            "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    /**
     * Picks payments whose recorded implementation class name equals CompanyPayImpl's full name,
     * ignoring case.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return paymentInfo.getImplClassName().equalsIgnoreCase(CompanyPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // Repeats CompanyPayImpl's account test so the query code agrees with the code used to
        // send: a direct group account gives N02041, any other account N02031.
        String buscod = ConfigHelper.instance().isDirectGroupPayAcnt(paymentInfo.getAccNo()) ? "N02041" : "N02031";
        return CMB_DC_QueryPayPacker.packQueryPay(paymentInfos, buscod,
                PaymentUtil.getBankDetailSeqId(paymentInfo));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // parseBatchQueryPay is used only when the batch-query setting is on and every payment
        // carries a non-empty REQNUBR system field. A single missing value sends the whole list to
        // parseQueryBatchPay, and an empty list leaves the flag true.
        if (BankBusinessConfig.isBatchQueryInterface()) {
            boolean batchQueryflag = true;
            for (PaymentInfo paymentInfo : paymentInfos) {
                if (StringUtils.isEmpty(PaymentInfoSysFiled.get(paymentInfo, "REQNUBR"))) {
                    batchQueryflag = false;
                    break;
                }
            }
            if (batchQueryflag) {// 当使用批量查询，且每个付款流水都有请求号时才采用批量查询接口
                CMB_DC_QueryPayParser.parseBatchQueryPay(paymentInfos, responseStr);
            } else {
                CMB_DC_QueryPayParser.parseQueryBatchPay(paymentInfos, responseStr);
            }
        } else {
            // With the batch-query setting off, REQNUBR is not checked at all.
            CMB_DC_QueryPayParser.parseQueryBatchPay(paymentInfos, responseStr);
        }

        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
