/*
 * Drives the result query for agent-style payments through the inherited doBiz, handling one
 * payment per query. pack and parse each test the first payment's bank reference. An empty
 * reference selects the batch lookup by business reference; a set reference selects the per-item
 * detail lookup by process number. Subclasses supply only the business type and their own match
 * rule.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment;

import java.util.List;

import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayPacker;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 代发类付款（AgentRequest，CMBAgentRequestPayImpl 提交）结果查询的公共部分：先按业务参考号查批次（GetAgentInfo），
 * 得到流程实例号（银行参考号）后按它查每笔明细（GetAgentDetail）；只差业务类型
 */
public abstract class CMBAgentInfoQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * This value is sent only in the batch lookup; the detail lookup does not use it.
     */
    private final String buscod;

    /**
     * @param buscod 付款时的业务类型
     */
    protected CMBAgentInfoQueryPayImpl(String buscod) {
        this.buscod = buscod;
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // One payment per query; pack and parse read only the first payment of the list.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The same biz code is reported for both the batch lookup and the detail lookup.
        return "GetAgentInfo";
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        if (!StringUtils.isEmpty(paymentInfo.getBankRefID())) {// 查询的是单笔支付明细
            return CMB_DC_QueryPayPacker.packQueryIndividualDetail(paymentInfos);
        }
        // No bank reference yet, so the batch is looked up by the same reference the pay side
        // built with getAgentYurref.
        return CMB_DC_QueryPayPacker.packQueryIndividulPay(paymentInfos, buscod, PaymentUtil.getAgentYurref(paymentInfo));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // Same condition as pack, so each reply is read by the parser of the request that was sent.
        if (!StringUtils.isEmpty(request.getPaymentInfos().get(0).getBankRefID())) {
            CMB_DC_QueryPayParser.parseQueryIndividualDetail(request.getPaymentInfos(), responseStr);
        } else {
            CMB_DC_QueryPayParser.parseQueryIndividualPay(request.getPaymentInfos(), responseStr);
        }
        // The response wraps the same list that was handed to the parser.
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
