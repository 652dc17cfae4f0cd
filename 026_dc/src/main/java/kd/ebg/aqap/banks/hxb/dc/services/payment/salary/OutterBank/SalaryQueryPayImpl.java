/*
 * Queries the outcome of a batch sent by SalaryPayImpl and copies each payee's bank status back
 * onto its PaymentInfo. pack sends the query code, a date and the flow_no stored at submission.
 * parse builds a lookup from the bank's detail records, keyed by account, name and two-decimal
 * amount, and matches each payment by the same key. A payment becomes UNKNOWN when the reply code
 * is not "000000", when no record matches it, or when its status is not one of the listed codes.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.salary.OutterBank;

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
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay, HXB_DC_Constants {

    /**
     * Same 1000-item batch size as the submission side.
     */
    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "xhj5002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账交易结果查询", "SalaryQueryPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        PaymentInfo paymenInfo = paymentInfos[0];
        StringBuilder sb = new StringBuilder();
        sb.append("xhj5002");
        sb.append('#');
        // A non-empty TEST_TIME bank parameter overrides the query date; otherwise the day of
        // submitSuccessTime is sent as eight digits in yyyyMMdd form.
        String testTime = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if (!StringUtils.isEmpty(testTime)) {
            sb.append(testTime);
        } else {
            sb.append(paymenInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        sb.append('#');
        // The flow number is read from the first payment only; this works because
        // SalaryPayImpl.parse sets the same flow_no on every payment of the batch.
        sb.append(PaymentInfoSysFiled.get(paymenInfo, "flow_no"));
        sb.append('#');
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);
        String[] elements = StringUtils.split(responseStr, "#");
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        if (elements != null && elements.length >= 1) {
            String responseCode = elements[0];
            // Any reply code other than "000000" means the query itself did not succeed, so all
            // payments become UNKNOWN with that code.
            if ("000000".equalsIgnoreCase(responseCode)) {
                Map<String, BankResponse> bankResponseMap = getBankResult(elements);
                for (PaymentInfo info : paymentInfos) {
                    //账号 户名 金额做判断
                    String id = info.getIncomeAccNo() + info.getIncomeAccName() + info.getAmount().setScale(2, RoundingMode.HALF_UP).toString();
                    BankResponse result = bankResponseMap.get(id);
                    // A payment with no matching detail record stays UNKNOWN rather than being
                    // failed.
                    if (null == result) {
                        EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, ResManager.loadKDString("没找对应该账户的交易，无法确定交易状态", "SalaryQueryPayImpl_2", "ebg-aqap-banks-hxb-dc", new Object[0]), "", "");
                    } else {
                        // Status 01 means success and 09 failure, while 05 (to be sent) and 06
                        // (accepted) both stay SUBMITED; any other status is UNKNOWN and carries
                        // the bank's own message.
                        if ("01".equalsIgnoreCase(result.getResponseCode())) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "SalaryQueryPayImpl_3", "ebg-aqap-banks-hxb-dc", new Object[0]), result.getResponseCode(), ResManager.loadKDString("成功", "SalaryQueryPayImpl_4", "ebg-aqap-banks-hxb-dc", new Object[0]));
                        } else if ("09".equalsIgnoreCase(result.getResponseCode())) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL, ResManager.loadKDString("交易失败", "SalaryQueryPayImpl_5", "ebg-aqap-banks-hxb-dc", new Object[0]), result.getResponseCode(), ResManager.loadKDString("失败", "SalaryQueryPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]));
                        } else if ("05".equalsIgnoreCase(result.getResponseCode())) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SalaryQueryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), result.getResponseCode(), ResManager.loadKDString("待发送", "SalaryQueryPayImpl_8", "ebg-aqap-banks-hxb-dc", new Object[0]));
                        } else if ("06".equalsIgnoreCase(result.getResponseCode())) {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SalaryQueryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), result.getResponseCode(), ResManager.loadKDString("已受理", "SalaryQueryPayImpl_9", "ebg-aqap-banks-hxb-dc", new Object[0]));
                        } else {
                            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]), result.getResponseCode(), result.getResponseMessage());
                        }
                    }
                }
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_10", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode, "");
            }
            return new EBBankPayResponse(paymentInfos);
        }
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "SalaryQueryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
    }

    /**
     * Builds the lookup from the split reply. Detail records start at index 8, and the last
     * element is skipped. Each record is '|'-separated and must have at least 19 fields: account
     * at 6, name at 7, amount at 10, status at 12 and status message at 13. Shorter records are
     * ignored, and for duplicate keys the later record wins.
     */
    private static Map<String, BankResponse> getBankResult(String[] records) {
        Map<String, BankResponse> resultMap = new HashMap<>(16);
        for (int i = 8, length = records.length - 1; i < length; i++) {
            String record = records[i];
            String[] details = StringUtils.split(record, "|");
            if (details.length >= 19) {
                String incomeNO = details[6];//账号
                String incomeName = details[7];//户名
                String incomeAamout = details[10]; //金额
                String status = details[12];
                String statusMsg = details[13];
                BankResponse bankResponse = new BankResponse();
                bankResponse.setResponseCode(status);
                bankResponse.setResponseMessage(statusMsg);
                // setScale(2) pads the bank amount so it matches the formatting used in parse; for
                // example, "100" becomes 100.00.
                String key = incomeNO + incomeName + new BigDecimal(incomeAamout).setScale(2);

                resultMap.put(key, bankResponse);
            }
        }
        return resultMap;
    }
}
