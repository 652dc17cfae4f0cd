/*
 * Asks the bank for the outcome of a batch sent by IndividualPayImpl and sets a state on each
 * payment. pack sends the payer account, a query date and the first payment's package id. On reply
 * code "000000", getBankResult keys each detail record by income account, name and two-decimal
 * amount so every payment can look up its own record. A payment with no matching record, a reply
 * with any other code, and a status that is neither success nor failure all end as UNKNOWN.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.individual;

import java.math.BigDecimal;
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
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BankResponseResult;

public class IndividualQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay, HXB_DC_Constants {

    @Override
    public int getBatchSize() {
        return 50;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return "xhj1002";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("对私转账结果查询", "IndividualQueryPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    /**
     * The layout is "xhj1002#<payer account>#<date>#<package id>#@@@@". It is built from the first
     * payment only, matching the single package id that the payment message sent.
     */
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("xhj1002");
        sb.append((char) 35);
        sb.append(paymentInfo.getAccNo());
        sb.append((char) 35);
        // 配置了测试时间时按测试时间查询，否则使用提交成功日期查询
        String testTime = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if (!StringUtils.isEmpty(testTime)) {
            sb.append(testTime);
        } else {
            // The date is eight digits, yyyyMMdd, so getSubmitSuccessTime has to be set on the
            // first payment.
            sb.append(paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        sb.append((char) 35);
        sb.append(paymentInfo.getPackageId());
        sb.append((char) 35);
        sb.append("@@@@");
        return sb.toString();
    }

    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        responseStr = ResponseStrUtil.process(responseStr);
        String[] elements = StringUtils.split(responseStr, "#");
        if (elements == null || elements.length < 1) {
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("银行返回报文为空", "IndividualQueryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        String responseCode = elements[0];
        // Detail records are read only under "000000"; any other code marks every payment UNKNOWN
        // with that code rather than FAIL.
        if ("000000".equalsIgnoreCase(responseCode)) {
            Map<String, BankResponseResult> bankResponseMap = getBankResult(elements);
            for (PaymentInfo info : paymentInfos) {
                // Account "6222", name "NAME" and amount 12.5 give the key "6222NAME12.50". It
                // must equal the key that getBankResult builds, so both sides write the amount at
                // two decimals.
                String id = info.getIncomeAccNo() + info.getIncomeAccName() + info.getAmount().setScale(2, RoundingMode.HALF_UP).toString();
                BankResponseResult result = bankResponseMap.get(id);
                if (null == result) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                            ResManager.loadKDString("没找对应该账户的交易，无法确定交易状态", "IndividualQueryPayImpl_2",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]),
                            "", "");
                } else {
                    // isSuccess and isFailed test the record status against the codes set in
                    // getBankResult: "0" is success, "2" is failure and any other value is
                    // unknown.
                    if (result.isSuccess()) {
                        EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS,
                                ResManager.loadKDString("交易成功", "IndividualQueryPayImpl_3", "ebg-aqap-banks-hxb-dc", new Object[0]),
                                result.getResponseCode(), result.getBankMessage());
                    } else if (result.isFailed()) {
                        EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL,
                                ResManager.loadKDString("交易失败", "IndividualQueryPayImpl_4", "ebg-aqap-banks-hxb-dc", new Object[0]),
                                result.getResponseCode(), result.getBankMessage());
                    } else {
                        EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                                ResManager.loadKDString("交易结果未知", "IndividualQueryPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]),
                                result.getResponseCode(), result.getBankMessage());
                    }
                }
            }

        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "IndividualQueryPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode,
                    "");
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    private static Map<String, BankResponseResult> getBankResult(String[] records) {
        Map<String, BankResponseResult> resultMap = new HashMap<>(16);
        int length = records.length;
        // Records are read from index 8, so fields 0 to 7 count as the reply header, and the loop
        // stops before the last element.
        length--;
        for (int i = 8; i < length; i++) {
            String record = records[i];
            String[] details = StringUtils.split(record, "|");
            // A record with fewer than six '|' fields is skipped, and its payment falls into the
            // no-match UNKNOWN case.
            if (details.length >= 6) {
                String seqNO = details[0];
                String incomeNO = details[1];
                String incomeName = details[2];
                String incomeAamout = details[3];
                String status = details[4];
                String statusMsg = details[5];

                BankResponseResult result = new BankResponseResult(status);
                result.setBankMessage(statusMsg);
                result.setSuccessCodes(new String[]{"0"});// 0:交易成功
                result.setFailedCodes(new String[]{"2"});
                // setScale(2) turns "12.5" into 12.50, so the key matches the one built in parse.
                result.setId(incomeNO + incomeName + new BigDecimal(incomeAamout).setScale(2));
                // put overwrites, so if two records share account, name and amount, only the later
                // one is kept, and every payment with that key gets its result.
                resultMap.put(result.getId(), result);
            }
        }

        return resultMap;
    }

}
