/*
 * Builds and reads the single-message cross-bank salary batch for this bank connector. pack joins
 * every PaymentInfo in the request into one '#'-separated header plus one '|'-separated record per
 * payee. It takes the payer account and summary from the first item only, so the whole batch is
 * treated as sharing one payer. parse splits the bank's reply on '#' and gives every payment in
 * the batch one common state; on acceptance it stores the returned flow number under the "flow_no"
 * system field. SalaryQueryPayImpl later sends that flow number back to fetch per-payee results.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.salary.OutterBank;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.Packer;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class SalaryPayImpl extends AbstractPayImpl implements IPay, HXB_DC_Constants {

    /**
     * Up to 1000 payments go out in one batch message.
     */
    @Override
    public int getBatchSize() {
        return 1000;
    }

    /**
     * Status follow-up for batches sent here is done by SalaryQueryPayImpl, which depends on the
     * flow_no saved in parse.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "xhj2003";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行代发工资", "SalaryPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only salary payments whose payee is at a different bank are handled here; same-bank
        // salary is excluded.
        if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) && !paymentInfo.is2SameBank()) {
            return true;
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        PaymentInfo paymenInfo = paymentInfos[0];
        // The total starts at 0.00 and adds each raw amount, so rounding happens once, when the
        // total is written into the header.
        BigDecimal totalAmt = new BigDecimal("0.00");
        StringBuilder cyc_str = new StringBuilder();

        int totalNum = paymentInfos.length;

        // Each payee record is "seq|cnaps|account|name|amount|explanation|#" with seq starting at
        // 1; for example, two payees give records numbered 1 and 2, and totalNum 2.
        for (int i = 0; i < paymentInfos.length; i++) {
            totalAmt = totalAmt.add(paymentInfos[i].getAmount());
            //拼接循环
            cyc_str.append(i + 1);
            cyc_str.append("|");
            cyc_str.append(paymentInfos[i].getIncomeCnaps());
            cyc_str.append("|");
            cyc_str.append(paymentInfos[i].getIncomeAccNo());
            cyc_str.append("|");
            cyc_str.append(paymentInfos[i].getIncomeAccName());
            cyc_str.append("|");
            // Rounding mode 5 is BigDecimal.ROUND_HALF_DOWN, so an amount of 12.345 is written as
            // 12.34.
            cyc_str.append(paymentInfos[i].getAmount().setScale(2, 5).toString());
            cyc_str.append("|");
            cyc_str.append(paymentInfos[i].getExplanation());
            cyc_str.append("|");
            cyc_str.append('#');
        }

        // The header fields, in order, are the business code, the fixed teller/flow field, the
        // payer account, the total amount, the record count and the batch summary, followed by the
        // payee records and the "@@@@" terminator.
        StringBuilder sb = new StringBuilder();
        sb.append("xhj2003");
        sb.append('#');
        sb.append("9999999999");//柜员号 业务流水号
        sb.append('#');
        sb.append(paymenInfo.getAccNo());
        sb.append('#');
        sb.append(totalAmt.setScale(2, 5).toString());
        sb.append('#');
        sb.append(totalNum);
        sb.append('#');
        // With the config flag on, the summary is built by Packer.getKDExp; an empty explanation
        // uses the overload that takes an empty string instead.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            if (!StringUtils.isEmpty(paymenInfo.getExplanation())) {
                sb.append(Packer.getKDExp(paymenInfo));
            } else {
                sb.append(Packer.getKDExp(paymenInfo, ""));
            }
        } else {
            sb.append(paymenInfo.getExplanation());
        }
        sb.append('#');
        String str = cyc_str.toString();
        sb.append(str);
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The reply is normalised before splitting; field 0 is the response code, and field 1,
        // when present, is the bank flow number.
        responseStr = ResponseStrUtil.process(responseStr);
        String[] elements = StringUtils.split(responseStr, "#");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // A null or empty split skips this block and reaches the service exception below instead
        // of returning a response.
        if (elements != null && elements.length >= 1) {
            try {
                String responseCode = elements[0];
                String flow_no = elements.length >= 2 ? elements[1] : "";
                String responseMsg = "";
                // The message kept for an undetermined result is the flow number when one came
                // back, otherwise the response code itself.
                if (elements.length >= 2) {
                    responseMsg = String.format(ResManager.loadKDString("流水号:%s", "SalaryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]), flow_no);
                } else {
                    responseMsg = String.format(ResManager.loadKDString("报文标识:%s", "SalaryPayImpl_11", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode);
                }
                // "000000" means the batch was accepted, not that it was paid, so the state is
                // SUBMITED and the flow number is kept for the later query.
                if ("000000".equalsIgnoreCase(responseCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行已接收", "SalaryPayImpl_4", "ebg-aqap-banks-hxb-dc", new Object[0]), "", "");
                    PaymentInfoSysFiled.set(paymentInfos, "flow_no", flow_no);
                }
                // 账号错误
                else if ("EL4114".equalsIgnoreCase(responseCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "SalaryPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode, ResManager.loadKDString("账号或卡号无效", "SalaryPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]));
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "SalaryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode, responseMsg);
                }
            } catch (Exception e) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        String.format(ResManager.loadKDString("交易结果未知:%s", "SalaryPayImpl_12", "ebg-aqap-banks-hxb-dc", new Object[0]), e.getMessage()), "", "");
            }
            return new EBBankPayResponse(request.getPaymentInfos());
        }
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "SalaryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
    }
}
