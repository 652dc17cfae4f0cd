/*
 * Builds and reads the bank's batch message for same-bank payments to individual accounts. pack
 * writes one '#'-separated text: a header taken from the first payment, then one '|'-separated
 * record per payment. parse reads the reply code and sets one state on every payment in the
 * request. A reply that only accepts the batch is settled later by IndividualQueryPayImpl, the
 * default query class.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.individual;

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

public class IndividualPayImpl extends AbstractPayImpl implements IPay, HXB_DC_Constants {

    @Override
    public int getBatchSize() {
        return 50;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return IndividualQueryPayImpl.class;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "xhj1001";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("批量对私付款", "IndividualPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    /**
     * Returns true only for sub-type "pay" (any case) sent to an individual account at the same
     * bank, and false for every other payment.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // 同行
        if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2Individual()
                && paymentInfo.is2SameBank()) {
            return true;
        } else {
            return false;
        }
    }

    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // The loop adds the unrounded amounts, and only the final total is rounded when it is
        // written to the header.
        BigDecimal totalAmt = new BigDecimal("0.00");
        StringBuilder cyc_str = new StringBuilder();
        int totalNum = paymentInfos.size();
        // Each record holds a sequence number from 1, the income account, the income name, the
        // amount at two decimals and a single-space field, each ending in '|', then '#'; amounts
        // 100 and 50.5 give "1|acc1|name1|100.00| |#2|acc2|name2|50.50| |#".
        for (int i = 0; i < totalNum; i++) {
            totalAmt = totalAmt.add(paymentInfos.get(i).getAmount());
            cyc_str.append(i + 1);
            cyc_str.append("|");
            cyc_str.append(paymentInfos.get(i).getIncomeAccNo());
            cyc_str.append("|");
            cyc_str.append(paymentInfos.get(i).getIncomeAccName());
            cyc_str.append("|");
            // ROUND_HALF_DOWN only matters beyond two decimals: 10.005 becomes 10.00 and 10.006
            // becomes 10.01.
            cyc_str.append(paymentInfos.get(i).getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());   //将转账金额保留两位小数
            cyc_str.append("|");
            cyc_str.append(" ");
            cyc_str.append("|");
            cyc_str.append((char) 35);
        }

        StringBuilder sb = new StringBuilder();
        // The header fields, each followed by '#', are: business code, an empty field, package id,
        // payer account, total, record count and summary; with the example above this reads
        // "xhj1001##pkg#acc#150.50#2#summary#".
        sb.append("xhj1001");
        sb.append((char) 35);
        sb.append("");
        sb.append((char) 35);
        sb.append(paymentInfo.getPackageId());
        sb.append((char) 35);
        sb.append(paymentInfo.getAccNo());
        sb.append((char) 35);
        sb.append(totalAmt.setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
        sb.append((char) 35);
        sb.append(totalNum);
        sb.append((char) 35);
        // With the configured flag on, the summary comes from Packer.getKDExp, and the
        // two-argument form with "" is used when the first payment has no explanation; with the
        // flag off the raw explanation is appended.
        if(BankBusinessConfig.isAddKDFlagToPay()) {
            if(!StringUtils.isEmpty(paymentInfo.getExplanation()))
                sb.append(Packer.getKDExp(paymentInfo));
            else
                sb.append(Packer.getKDExp(paymentInfo,""));
        }else
            sb.append(paymentInfo.getExplanation());
        sb.append((char) 35);// 摘要
        String cycInfo = cyc_str.toString();
        sb.append(cycInfo);

        // "@@@@" ends the message after the last record's '#'.
        sb.append("@@@@");

        return sb.toString();
    }

    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The reply is normalised before being split on '#', and field 0 is read as the response
        // code.
        responseStr = ResponseStrUtil.process(responseStr);
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        String[] elements = StringUtils.split(responseStr, "#");
        if (elements == null || elements.length < 1) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("银行返回报文为空", "IndividualPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }

        try {
            String responseCode = elements[0];
            String responseMsg = "";
            // With more than two fields, the text kept for an unrecognised code shows fields 1 and
            // 2 (batch number and spare field); otherwise it only echoes the code.
            if (elements.length > 2)
                responseMsg = String.format(
                        ResManager.loadKDString("批次号:%1$s;备用域1:%2$s", "IndividualPayImpl_11",
                                "ebg-aqap-banks-hxb-dc", new Object[0]),
                        elements[1], elements[2]);
            else
                responseMsg = String.format(ResManager.loadKDString("报文标识:%s", "IndividualPayImpl_12",
                        "ebg-aqap-banks-hxb-dc", new Object[0]), elements[0]);

            // The reply covers the whole batch. "000000" only means received (SUBMITED), "EL4114"
            // fails every payment as an invalid account, and any other code leaves them UNKNOWN
            // instead of failed.
            if ("000000".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已接收", "IndividualPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]), "", "");
            } else if ("EL4114".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "IndividualPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode,
                        ResManager.loadKDString("账号或卡号无效", "IndividualPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "IndividualPayImpl_8", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode,
                        responseMsg);
            }
        } catch (Exception e) {
            // An exception while reading the fields leaves the batch UNKNOWN with the exception
            // text, so the call still returns a response.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("交易结果未知:%s", "IndividualPayImpl_13", "ebg-aqap-banks-hxb-dc", new Object[0]),
                            e.getMessage()),
                    "", "");
        }

        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
