/*
 * Checks the outcome of payments sent by SalaryBatchPayImpl, in one of two modes chosen by whether
 * the first payment already has a bank reference ID. Without one, pack builds an N03010 batch
 * query keyed by the agent reference that PaymentUtil derives from the first payment. With one, it
 * builds a per-record detail query. parse repeats the same test to pick the matching parser, then
 * returns the same list it handed to that parser.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.salary.batch;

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

/**
 * 查询大批量代发工资的结果：先按业务参考号查批次（GetAgentInfo，N03010），得到流程实例号后按交易序号查每笔（NTAGDINF）。
 */
public class SalaryBatchQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only payments whose stored implementation class name equals SalaryBatchPayImpl's full
        // name, ignoring case, are queried here.
        return SalaryBatchPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "NTAGDINF";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询大批量代发工资", "SalaryBatchQueryPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The list must be non-empty, since get(0) throws otherwise. Only the first payment is
        // inspected, so the whole request follows its mode.
        if (!StringUtils.isEmpty(paymentInfos.get(0).getBankRefID())) {
            return CMB_DC_QueryPayPacker.packQueryBatchIndividualDetail(paymentInfos);
        }
        // The batch-level query sends no per-payment data beyond the list. The batch is identified
        // by the first payment's agent reference.
        return CMB_DC_QueryPayPacker.packQueryIndividulPay(paymentInfos, "N03010", PaymentUtil.getAgentYurref(paymentInfos.get(0)));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Same condition as pack, so the reply is read in the format that was requested.
        if (!StringUtils.isEmpty(paymentInfos.get(0).getBankRefID())) {
            CMB_DC_QueryPayParser.parseQueryBatchIndividualDetail(paymentInfos, responseStr);
        } else {
            CMB_DC_QueryPayParser.parseQueryIndividualPay(paymentInfos, responseStr);
        }
        // The parser receives paymentInfos and returns nothing, so the response wraps that same
        // list.
        return new EBBankPayResponse(paymentInfos);
    }
}
