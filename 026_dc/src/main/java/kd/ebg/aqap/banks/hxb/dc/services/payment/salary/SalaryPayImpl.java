/*
 * Builds and reads the bank's batch salary payment message. match accepts same-bank payments of
 * the salary sub type. pack turns a batch into a '#'-separated header, then one '|'-separated
 * record per payee, then the "@@@@" terminator. parse maps the first reply field to one state that
 * it applies to the whole batch. Header fields come from the first payment only, and per-payee
 * outcomes come from SalaryQueryPayImpl, the default query class, which sends the same payer
 * account and package id.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.salary;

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
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

public class SalaryPayImpl extends AbstractPayImpl implements IPay, HXB_DC_Constants {
    @Override
    public int getBatchSize() {
        return 50;
    }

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
        return "xhj3001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "SalaryPayImpl_9", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both conditions must hold: the sub business type is pay_for_salary, compared ignoring
        // case, and the payee is at the same bank as the payer.
        if ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank()) {
            return true;
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Payer account, explanation and package id for the header all come from this first
        // payment, and an empty batch fails here on get(0).
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // 总金额
        BigDecimal totalAmt = new BigDecimal("0.00");
        StringBuilder cyc_str = new StringBuilder();
        int totalNum = paymentInfos.size();
        for (int i = 0; i < totalNum; i++) {
            // 总金额
            totalAmt = totalAmt.add(paymentInfos.get(i).getAmount());
            // Each payee becomes eight '|'-terminated fields plus '#': number, account, name,
            // amount, empty id card, explanation, empty currency and an empty field. For example,
            // the first payee of 1000.5 gives "1|acc|name|1000.50||expl|||#".
            cyc_str.append(i + 1);
            cyc_str.append("|"); // 序号
            cyc_str.append(paymentInfos.get(i).getIncomeAccNo());
            cyc_str.append("|"); // 收款人账号
            cyc_str.append(paymentInfos.get(i).getIncomeAccName());
            cyc_str.append("|"); // 收款人名称
            // HALF_DOWN rounds an exact tie down, so 10.005 becomes "10.00" while 10.006 becomes
            // "10.01".
            cyc_str.append(paymentInfos.get(i).getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
            cyc_str.append("|");// 金额，2位小数
            cyc_str.append(""); // 身份证
            cyc_str.append("|");
            cyc_str.append(paymentInfos.get(i).getExplanation()); // 摘要
            cyc_str.append("|");
            cyc_str.append("");// 币种
            cyc_str.append("|");
            cyc_str.append("");
            cyc_str.append("|");
            cyc_str.append('#');
        }
        // Header order is transaction code, empty serial number, payer account, total, count,
        // explanation, city flag and package id, followed by the records and "@@@@".
        StringBuilder sb = new StringBuilder();
        sb.append("xhj3001"); // 交易码
        sb.append('#');
        sb.append(""); // 流水号
        sb.append('#');
        sb.append(paymentInfo.getAccNo()); // 付款账号
        sb.append('#');
        // The total is summed from the unrounded amounts and rounded once here with the same
        // HALF_DOWN rule.
        sb.append(totalAmt.setScale(2, BigDecimal.ROUND_HALF_DOWN).toString()); // 总金额 2位小数
        sb.append('#');
        sb.append(totalNum); // 总笔数
        sb.append('#');
        // With the configuration flag on, the explanation goes through Packer.getKDExp; an empty
        // explanation uses the overload that is given an empty string instead.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            if (!StringUtils.isEmpty(paymentInfo.getExplanation())) {
                sb.append(Packer.getKDExp(paymentInfo));
            } else {
                sb.append(Packer.getKDExp(paymentInfo, ""));
            }
        } else {
            sb.append(paymentInfo.getExplanation());
        }
        sb.append('#');
        // Any payee outside the payer's city marks the whole batch as remote, checking every
        // payment's flag.
        sb.append(paymentInfos.stream().allMatch(PaymentInfo::is2SameCity) ? "0" : "1"); // 同城异地标志 0-同城 1-异地
        sb.append('#');
        // SalaryQueryPayImpl.pack sends this same package id together with the payer account.
        sb.append(paymentInfo.getPackageId());// 客户端报文编号
        sb.append('#');
        String str = cyc_str.toString();
        sb.append(str);
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        // The raw reply is passed through ResponseStrUtil.process before being split on '#'.
        responseStr = ResponseStrUtil.process(responseStr);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String[] elements = StringUtils.split(responseStr, "#");
        // An empty reply throws a service exception, and no payment state is set.
        if (elements == null || elements.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空",
                    "SalaryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        try {
            String responseCode = elements[0];
            String responseMsg = "";
            // The message carries the second field as the serial number when it is present; a
            // one-field reply echoes that field instead.
            if (elements.length >= 2) {
                responseMsg = String.format(ResManager.loadKDString("流水号:%s",
                        "SalaryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]), elements[1]);
            } else {
                responseMsg = String.format(ResManager.loadKDString("报文标识:%s",
                        "SalaryPayImpl_11", "ebg-aqap-banks-hxb-dc", new Object[0]), elements[0]);
            }

            // Every payment in the batch gets the same state. Code 000000 gives SUBMITED rather
            // than success, EL4114 fails them all with an invalid-account message, and any other
            // code leaves them unknown with the code and message kept.
            if ("000000".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已接收", "SalaryPayImpl_4", "ebg-aqap-banks-hxb-dc", new Object[0]),
                        "",
                        "");
            } else if ("EL4114".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "SalaryPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]),
                        responseCode,
                        ResManager.loadKDString("账号或卡号无效", "SalaryPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "SalaryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]),
                        responseCode,
                        responseMsg);
            }
        } catch (Exception e) {
            // Any exception while mapping the reply becomes an unknown state carrying its message,
            // so parse still returns normally.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(
                    ResManager.loadKDString("交易结果未知:%s",
                            "SalaryPayImpl_12", "ebg-aqap-banks-hxb-dc", new Object[0]), e.getMessage()), "",
                    "");
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
