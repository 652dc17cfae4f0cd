/*
 * Checks the result of payroll payments sent by SalaryPayImpl. It picks one of two query forms
 * depending on whether the first payment already has a bank reference id: with one, it asks for
 * that payment's details; without one, it asks about the whole batch under code N03010 using the
 * batch sequence id. parse makes the same check so that the reply is read in the form that was
 * asked for.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.salary;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayPacker;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        // Passes straight to doBiz, which calls pack, sends the request and calls parse.
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // One payment per query, so both pack and parse look only at the first payment.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "GetAgentInfo";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询代发工资的支付结果", "SalaryQueryPayImpl_0", "ebg-aqap-banks-cmb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches only payments whose recorded implementation class is SalaryPayImpl. A null class
        // name would throw here instead of returning false.
        return paymentInfo.getImplClassName().equalsIgnoreCase(SalaryPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // A bank reference id means the bank has already taken the payment, so its details are
        // queried. Without one, the batch is queried by its sequence id.
        if (!StringUtils.isEmpty(paymentInfo.getBankRefID())) {// 查询的是单笔支付明细
            return CMB_DC_QueryPayPacker.packQueryIndividualDetail(paymentInfos);
        } else {
            String buscod = "N03010";
            return CMB_DC_QueryPayPacker.packQueryIndividulPay(paymentInfos, buscod, PaymentUtil.getBankBatchSeqId(paymentInfo));
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        // Must use the same test as pack so that the parser matches the kind of query that was
        // sent.
        if (!StringUtils.isEmpty(paymentInfo.getBankRefID())) {
            CMB_DC_QueryPayParser.parseQueryIndividualDetail(request.getPaymentInfos(), responseStr);
        } else {
            CMB_DC_QueryPayParser.parseQueryIndividualPay(request.getPaymentInfos(), responseStr);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

}
