/*
 * Looks up the results of direct debits sent with business code N03030 by IncomePayImpl and
 * IncomeSinglePayImpl. Both pack and parse choose their path by whether the first payment has a
 * REQNUBR system field. With a REQNUBR, the details are queried and parsed directly. Without one,
 * the batch is found by business code and the agent reference. Because both methods make the same
 * test, the reply goes to the parser that matches the query sent, as long as the field does not
 * change between the two calls.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.income;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayPacker;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

public class IncomeQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The bank transaction code is returned as a plain string, unlike the localized text in
        // the pay classes.
        return "GetAgentDetail";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询代扣业务", "IncomeQueryPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    /**
     * A REQNUBR saved on the first payment means the bank's request number is known, so the
     * details are queried directly. Without it, the batch is looked up by business code and the
     * reference the pay packers sent (PaymentUtil.getAgentYurref).
     */
    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        if (!StringUtils.isEmpty(PaymentInfoSysFiled.get(paymentInfos.get(0), "REQNUBR"))) {
            return CMB_DC_QueryPayPacker.packQueryIndividualDetail(paymentInfos);
        }

        PaymentInfo paymentInfo = paymentInfos.get(0);
        // This must equal the BUSCOD that the pay packers write, or the batch lookup will not find
        // them.
        String busCod = "N03030";
        // The reference is rebuilt from the first payment in the same way the pay packers built
        // YURREF.
        return CMB_DC_QueryPayPacker.packQueryIndividulPay(paymentInfos, busCod, PaymentUtil.getAgentYurref(paymentInfo));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // Repeats the REQNUBR test from pack so this parser fits the query format that was sent.
        if (!StringUtils.isEmpty(PaymentInfoSysFiled.get(paymentInfos.get(0), "REQNUBR"))) {
            CMB_DC_QueryPayParser.parseQueryIndividualDetail(paymentInfos, responseStr);
        } else {
            CMB_DC_QueryPayParser.parseQueryIndividualPay(paymentInfos, responseStr);
        }
        // The parsers update the payments in place, and the same list is returned.
        return new EBBankPayResponse(paymentInfos);

    }
}
