package kd.ebg.aqap.banks.cmb.dc.service.payment.individual;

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
 * 查询代发（工资除外，N03020）的支付结果：先按业务参考号查批次（GetAgentInfo），
 * 得到流程实例号（银行参考号）后按它查每笔明细（GetAgentDetail）。
 */
public class IndividualQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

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
        return "GetAgentInfo";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询代发（工资除外）的支付结果", "IndividualQueryPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return IndividualPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        if (!StringUtils.isEmpty(paymentInfo.getBankRefID())) {// 查询的是单笔支付明细
            return CMB_DC_QueryPayPacker.packQueryIndividualDetail(paymentInfos);
        }
        return CMB_DC_QueryPayPacker.packQueryIndividulPay(paymentInfos, "N03020", PaymentUtil.getAgentYurref(paymentInfo));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // Same condition as pack, so each reply is read by the parser of the request that was sent.
        if (!StringUtils.isEmpty(request.getPaymentInfos().get(0).getBankRefID())) {
            CMB_DC_QueryPayParser.parseQueryIndividualDetail(request.getPaymentInfos(), responseStr);
        } else {
            CMB_DC_QueryPayParser.parseQueryIndividualPay(request.getPaymentInfos(), responseStr);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
