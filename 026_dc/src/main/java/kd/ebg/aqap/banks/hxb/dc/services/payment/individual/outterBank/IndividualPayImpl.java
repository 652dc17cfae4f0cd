/*
 * Sends a batch of cross-bank payments from a corporate account to individuals as one xhj2001
 * message, then reads the bank's immediate reply. match picks "pay" items that go to individuals
 * at another bank. pack writes a '#'-separated header with the batch totals, then one
 * '|'-separated record per item, then a closing "@@@@". parse turns the reply's return code into a
 * state for every item in the batch. That reply only shows whether the bank accepted the batch;
 * IndividualQueryPayImpl, returned by defaultQueryClass, later finds each item's final state.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.individual.outterBank;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hxb.dc.utils.HXBUseConvertor;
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

public class IndividualPayImpl extends AbstractPayImpl implements IPay, HXB_DC_Constants {

    @Override
    public int getBatchSize() {
        // Batches are capped at 1000 items, the same cap the result query class uses.
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return IndividualQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "ebgdev";
    }

    @Override
    public String getBizCode() {
        return "xhj2001";
    }

    @Override
    public String getBizDesc() {
        return  ResManager.loadKDString( "跨行对公向对私转账", "IndividualPayImpl_10",
                "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // All three conditions must hold: the sub-business type is "pay" in any letter case, the
        // payee is an individual, and the payee's bank differs from the payer's.
        if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) &&
                paymentInfo.is2Individual() && !paymentInfo.is2SameBank()) {
            return true;
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // The total is summed from the unrounded item amounts and rounded only once when written,
        // e.g. 1.005 + 2.005 = 3.010 is written as "3.01".
        BigDecimal amout = new BigDecimal("0.00");
        for (PaymentInfo paymentInfo : paymentInfos) {
            amout = amout.add(paymentInfo.getAmount());
        }
        // The header's batch id, payer account and summary come from the first item only; later
        // items' values for these are not sent, and an empty array fails here.
        PaymentInfo paymenInfo = paymentInfos[0];

        //包体
        StringBuilder sb = new StringBuilder();
        //交易编号
        sb.append("xhj2001").append('#');
        //客户号
        sb.append("9999999999").append('#');
        //批次号
        sb.append(paymenInfo.getPackageId()).append('#');
        //付款账号
        sb.append(paymenInfo.getAccNo()).append('#');
        //总金额
        sb.append(amout.setScale(2, 5).toString()).append('#');
        //总笔数
        sb.append(String.valueOf(paymentInfos.length)).append('#');
        //摘要
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // With the flag on, Packer builds the summary from the item when it has an
            // explanation; otherwise Packer is given an empty string as the second argument.
            if (!StringUtils.isEmpty(paymenInfo.getExplanation())) {
                sb.append(Packer.getKDExp(paymenInfo));
            } else {
                sb.append(Packer.getKDExp(paymenInfo, ""));
            }
        } else {
            // Without the flag, the summary field carries the explanation's text, or an empty
            // string when there is none.
            sb.append(paymenInfo.getExplanation() == null ? "" : paymenInfo.getExplanation());
        }
        // This separator closes the summary field, whichever branch filled it.
        sb.append('#');

        //数据段循环体
        StringBuilder cyc_str = new StringBuilder();
        for (int i = 0; i < paymentInfos.length; i++) {
            // The usage code from HXBUseConvertor decides the business style: "009001" gets C210
            // and any other code gets C209.
            String busType = HXBUseConvertor.convert2HXBUseCn(paymentInfos[i]);
            String busStyle = "C210";
            if (!"009001".equalsIgnoreCase(busType)) {
                busStyle = "C209";
            }
            // Each record starts with a 1-based sequence number and ends with "|#", so the records
            // sit between the header fields and the closing "@@@@".
            cyc_str.append(i + 1).append("|");
            cyc_str.append(paymentInfos[i].getIncomeCnaps()).append("|");
            cyc_str.append(paymentInfos[i].getIncomeAccNo()).append("|");
            cyc_str.append(paymentInfos[i].getIncomeAccName()).append("|");
            cyc_str.append(busStyle).append("|");
            cyc_str.append(busType).append("|");
            // The explanation is written twice, in the seventh and the ninth field of each record.
            cyc_str.append(paymentInfos[i].getExplanation()).append("|");
            cyc_str.append(paymentInfos[i].getAmount().setScale(2,BigDecimal.ROUND_HALF_DOWN).toString()).append("|");
            cyc_str.append(paymentInfos[i].getExplanation()).append("|");
            cyc_str.append('#');

        }
        String str = cyc_str.toString();
        sb.append(str);
        sb.append("@@@@");

        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // The reply is split on '#', and the first element is taken as the bank's return code.
        String[] elements = StringUtils.split(responseStr, "#");

        // A null or empty split result throws, and no item state is changed.
        if (elements == null || elements.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "银行返回报文为空", "IndividualPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        try {
            String responseCode = elements[0];
            String responseMsg = "";
            // With more than two fields, the message carries fields 1 and 2 (labelled batch id and
            // spare field); otherwise it echoes the return code.
            if (elements.length > 2) {
                responseMsg = String.format(ResManager.loadKDString("批次号:%1$s;备用域1:%2$s", "IndividualPayImpl_11",
                        "ebg-aqap-banks-hxb-dc", new Object[0]), elements[1], elements[2]);
            } else {
                responseMsg = String.format(ResManager.loadKDString("报文标识:%s", "IndividualPayImpl_12",
                        "ebg-aqap-banks-hxb-dc", new Object[0]), elements[0]);
            }

            //交易提交银行后，银行的受理状态由banks平台下发返回码，银行的执行状态，由轮询任务查询来确定
            if ("000000".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已接收", "IndividualPayImpl_5", "ebg-aqap-banks-hxb-dc",
                                new Object[0]), responseCode, ResManager.loadKDString("银行已接收",
                        "IndividualPayImpl_5", "ebg-aqap-banks-hxb-dc",
                        new Object[0]));
            } else if ("EL4114".equalsIgnoreCase(responseCode)) {
                // EL4114 is the only code treated as a definite failure, reported as an invalid
                // account or card number.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "IndividualPayImpl_6", "ebg-aqap-banks-hxb-dc",
                                new Object[0]), responseCode, ResManager.loadKDString("账号或卡号无效",
                        "IndividualPayImpl_7", "ebg-aqap-banks-hxb-dc",
                        new Object[0]));
            } else {
                // Any other code leaves every item UNKNOWN rather than failed, carrying the
                // message built above.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "IndividualPayImpl_8", "ebg-aqap-banks-hxb-dc",
                                new Object[0]), responseCode, responseMsg);
            }
        } catch (Exception e) {
            // An exception while reading the reply also leaves the items UNKNOWN, with the
            // exception text in the description and an empty code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.
                    loadKDString("交易结果未知:%s", "IndividualPayImpl_13", "ebg-aqap-banks-hxb-dc",
                            new Object[0]), e.getMessage()), "", "");
        }
        // The response wraps the same item list whose states were just set.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }
}
