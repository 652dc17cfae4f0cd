/*
 * Queries the outcome of a salary batch sent by SalaryPayImpl. pack builds a request from the
 * first payment's payer account, its package id and a yyyyMMdd date. parse splits the
 * '#'-separated reply, turns the per-payee records into a map keyed by account, name and amount
 * text, and looks up each payment by the same key. A payment with no matching record stays
 * unknown, and a reply whose first field is not 000000 leaves the whole batch unknown.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.salary;

import java.math.RoundingMode;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BankResponseResult;

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay, HXB_DC_Constants {
    @Override
    public int getBatchSize() {
        return 50;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment is read, because the request identifies the whole batch by payer
        // account and package id.
        PaymentInfo paymenInfo = bankPayRequest.getPaymentInfos().get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("xhj3002");
        sb.append('#');
        sb.append(paymenInfo.getAccNo());
        sb.append('#');
        sb.append(paymenInfo.getPackageId());
        sb.append('#');
        // A non-empty TEST_TIME bank parameter replaces the date; otherwise the payment's submit
        // success time is formatted as yyyyMMdd.
        String testTime = RequestContextUtils.getBankParameterValue("TEST_TIME");
        if (!StringUtils.isEmpty(testTime)) {
            sb.append(testTime);
        } else {
            sb.append(paymenInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }

        sb.append('#');
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        responseStr = ResponseStrUtil.process(responseStr);
        String[] elements = StringUtils.split(responseStr, "#");
        // An empty reply throws a service exception, and no state is set.
        if (elements == null || elements.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空",
                    "SalaryQueryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        String responseCode = elements[0];
        if ("000000".equals(responseCode)) {
            Map<String, BankResponseResult> bankResponseMap = getBankResult(elements);
            for (PaymentInfo info : paymentInfos) {
                // Builds the match key from account, name and the amount printed with two decimals
                // like the bank's amount text (e.g. "100.00"). Two payees with the same account,
                // name and amount share one key.
                String id = info.getIncomeAccNo() + info.getIncomeAccName() + info.getAmount().setScale(2, RoundingMode.HALF_UP).toString();
                BankResponseResult result = bankResponseMap.get(id);
                // Each payment is first marked unknown with a no-matching-transaction message. A
                // found record overwrites that state, so an unmatched payment keeps it.
                EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]),
                        "", ResManager.loadKDString("没找对应该账户的交易，无法确定交易状态",
                                "SalaryQueryPayImpl_2", "ebg-aqap-banks-hxb-dc", new Object[0]));

                if (null == result) {
                    continue;
                }
                // isSuccess and isFailed compare the record status with the codes set in
                // getBankResult: "1" is success, "0" is failed, and anything else stays unknown.
                if (result.isSuccess()) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功", "SalaryQueryPayImpl_3", "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), result.getBankMessage());
                } else if (result.isFailed()) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL,
                            ResManager.loadKDString("交易失败", "SalaryQueryPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), result.getBankMessage());
                } else {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                            ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), result.getBankMessage());
                }
            }
        } else {
            // A code other than 000000 leaves every payment unknown and records that code.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]),
                    responseCode, "");
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Builds the lookup map from the reply fields. Its keys must be built exactly like the key in
     * parse, because amounts are compared as text.
     */
    private Map<String, BankResponseResult> getBankResult(String[] records) {
        Map<String, BankResponseResult> resultMap = new HashMap<>(16);
        // Records start at index 9, and the last field is skipped. With 12 fields, indices 9 and
        // 10 are read and 11 is not, and fields 1 to 8 are never read anywhere.
        for (int i = 9; i < records.length - 1; i++) {
            // Each record needs at least six '|'-separated parts, or reading it throws and the
            // exception leaves parse uncaught.
            String[] recode = StringUtils.split(records[i], "|");
            String seqNO = recode[0];
            String incomeNO = recode[1];
            String incomeName = recode[2];
            String incomeAamout = recode[3];
            String status = recode[4];
            String statusMsg = recode[5];
            BankResponseResult result = new BankResponseResult(status);
            result.setBankMessage(statusMsg);
            result.setSuccessCodes(new String[]{"1"});
            result.setFailedCodes(new String[]{"0"});
            // The key is the raw account, name and amount text joined, e.g. "acc" + "name" +
            // "100.00". A later record with the same key replaces an earlier one.
            result.setId(incomeNO + incomeName + incomeAamout);
            resultMap.put(result.getId(), result);
        }
        return resultMap;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The same code is written as the first field of the request in pack.
        return "xhj3002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账交易结果查询", "SalaryQueryPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }
}
