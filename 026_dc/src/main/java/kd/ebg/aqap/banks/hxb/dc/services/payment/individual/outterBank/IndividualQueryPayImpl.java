/*
 * Queries the bank for the per-item results of a batch sent by IndividualPayImpl and sets each
 * item's final state. pack sends an xhj5002 request that names a date and the batch id. parse
 * checks the reply's return code. On success, getBankResult indexes the bank's detail records by
 * payee account, name and amount, so each local item is looked up by the same key. Because items
 * are matched by that key rather than by position, the bank's record order does not matter.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.individual.outterBank;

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
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

public class IndividualQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay, HXB_DC_Constants {

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public String getDeveloper() {
        return "ebgdev";
    }

    @Override
    public String getBizCode() {
        return "xhj5002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账交易结果查询", "IndividualQueryPayImpl_6",
                "ebg-aqap-banks-hxb-dc",
                new Object[0]);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first item is read; its submit time and batch id stand for the whole batch.
        PaymentInfo paymenInfo = bankPayRequest.getPaymentInfoAsArray()[0];

        StringBuilder sb = new StringBuilder();
        sb.append("xhj5002").append('#');

        // A non-empty TEST_TIME bank parameter is sent as it is in place of the date. Otherwise
        // the item's submit success time must be set, and it is sent as eight digits in yyyyMMdd
        // form.
        String testTime = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if (!StringUtils.isEmpty(testTime)) {
            sb.append(testTime);
        } else {
            sb.append(paymenInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        sb.append('#');
        sb.append(paymenInfo.getPackageId()).append('#');
        // The finished request is xhj5002#date#batchId#@@@@, the same framing as the payment
        // request.
        sb.append("@@@@");

        return sb.toString();
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);

        String[] elements = StringUtils.split(responseStr, "#");
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // A null or empty split result throws, and no item state is changed.
        if (elements == null || elements.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString(
                    "银行返回报文为空", "IndividualQueryPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }

        String responseCode = elements[0];
        // Detail records are read only under return code 000000; any other code falls to the else
        // branch below.
        if ("000000".equalsIgnoreCase(responseCode)) {
            Map<String, BankResponse> bankResponseMap = getBankResult(elements);
            for (PaymentInfo info : paymentInfos) {
                // Items match bank records on payee account + name + amount text; the amount is
                // printed with two decimals like the parsed side (e.g. "100.00"); an item not
                // found is set UNKNOWN.
                String id = info.getIncomeAccNo() + info.getIncomeAccName()
                        + info.getAmount().setScale(2, RoundingMode.HALF_UP).toString();
                BankResponse result = bankResponseMap.get(id);
                if (null == result) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                            ResManager.loadKDString("没找对应该账户的交易，无法确定交易状态", "IndividualQueryPayImpl_2",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]), "", "");
                    continue;
                }

                // Bank status 01 is success and 09 is failure. Statuses 05 and 06 both keep the
                // item SUBMITED and differ only in the message (pending send versus accepted).
                if ("01".equalsIgnoreCase(result.getResponseCode())) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功", "IndividualQueryPayImpl_3",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), ResManager.loadKDString("成功",
                                    "IndividualQueryPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]));
                } else if ("09".equalsIgnoreCase(result.getResponseCode())) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.FAIL,
                            ResManager.loadKDString("交易失败", "IndividualQueryPayImpl_4",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), ResManager.loadKDString("失败", "IndividualQueryPayImpl_8",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]));
                } else if ("05".equalsIgnoreCase(result.getResponseCode())) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                            ResManager.loadKDString("银行处理中", "IndividualQueryPayImpl_9",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), ResManager.loadKDString("待发送", "IndividualQueryPayImpl_10",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]));
                } else if ("06".equalsIgnoreCase(result.getResponseCode())) {
                    EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                            ResManager.loadKDString("银行处理中", "IndividualQueryPayImpl_9",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), ResManager.loadKDString("已受理", "IndividualQueryPayImpl_11",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]));
                } else {
                    // Any other status is UNKNOWN and carries the bank's own status text from the
                    // record.
                    EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                            ResManager.loadKDString("交易结果未知", "IndividualQueryPayImpl_5",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]),
                            result.getResponseCode(), result.getResponseMessage());
                }
            }
        } else {
            // A non-000000 return code sets every item UNKNOWN at once, keeping that code.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.
                            loadKDString("交易结果未知", "IndividualQueryPayImpl_5",
                                    "ebg-aqap-banks-hxb-dc", new Object[0]),
                    responseCode, "");
        }

        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * 银行返回数据处理
     */
    private static Map<String, BankResponse> getBankResult(String[] records) {
        Map<String, BankResponse> resultMap = new HashMap<>();
        int length = records.length;
        int limit = length - 1;
        // Elements 0 to 7 are skipped and the last element is excluded, so records run from index
        // 8 to length-2; e.g. with 11 elements only indexes 8 and 9 are read.
        for (int i = 8; i < limit; i++) {
            String record = records[i];
            String[] details = StringUtils.split(record, "|");
            // Records with fewer than 19 '|' fields are skipped without notice. Fields 6, 7, 10,
            // 12 and 13 supply the payee account, payee name, amount, status code and status text.
            if (details.length >= 19) {
                String incomeNO = details[6];
                String incomeName = details[7];
                String incomeAamout = details[10];
                String status = details[12];
                String statusMsg = details[13];
                BankResponse bankResponse = new BankResponse();
                bankResponse.setResponseCode(status);
                bankResponse.setResponseMessage(statusMsg);
                // setScale(2) without a rounding mode pads "100.5" to "100.50" to match the item
                // key. It throws ArithmeticException for an amount that needs rounding, such as
                // "1.005", and a non-numeric amount throws NumberFormatException; parse catches
                // neither.
                String key = incomeNO + incomeName + new BigDecimal(incomeAamout).setScale(2);
                // A later record with the same key overwrites the earlier one, so two equal
                // payments to one payee share a single bank result.
                resultMap.put(key, bankResponse);
            }
        }
        return resultMap;
    }
}
