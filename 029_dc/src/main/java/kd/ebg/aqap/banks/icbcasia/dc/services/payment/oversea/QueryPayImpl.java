/*
 * Looks up the outcome of one overseas payment by the serial_no that PaymentImpl sent. pack adds
 * the transaction date, taken from the submit time or a fallback. parse treats a non-zero return
 * code as UNKNOWN. Otherwise it maps the status field onto the payment state, and the bank's
 * status and status_msg become the payment's bank code and message.
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.utils.IcbcApiHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 境外付款结果查询：按付款时的 serial_no 查询，status 为 SUCCESS 成功、FAIL 失败、PROCESSING 处理中，其余未知
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    public static final String API_PATH = "/api/mybank/enterprise/pay/qoverseapay/V1";

    /**
     * One payment per query, and both pack and parse read only the first payment.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        JSONObject biz = IcbcApiHelper.newBizContent();
        biz.put("serial_no", paymentInfo.getBankDetailSeqId());
        // The submit-success time is preferred, and the request time is used when it is null. If
        // both are null, the date of packing is used: a payment submitted on 2025-03-04 is queried
        // with tran_date 20250304.
        LocalDateTime submitTime = paymentInfo.getSubmitSuccessTime() != null ? paymentInfo.getSubmitSuccessTime()
                : paymentInfo.getRequestTime();
        // When the helper gives a test server date, it replaces the derived transaction date.
        String testDate = IcbcApiHelper.getTestServerDate();
        biz.put("tran_date", testDate != null ? testDate
                : (submitTime == null ? LocalDateTime.now() : submitTime).format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        return IcbcApiHelper.buildRequest(API_PATH, biz);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        JSONObject biz = IcbcApiHelper.parseResponse(responseStr);
        int code = IcbcApiHelper.getReturnCode(biz);
        // A non-zero return code means the query itself did not succeed, so the payment is set to
        // UNKNOWN with that code. A failed query never turns the payment to FAIL.
        if (code != 0) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", "ebg-aqap-banks-icbcasia-dc", new Object[0]),
                    String.valueOf(code), IcbcApiHelper.getReturnMsg(biz));
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        String status = biz.getString("status");
        String statusMsg = biz.getString("status_msg");
        // Statuses are compared ignoring case. PROCESSING keeps the payment SUBMITED. A null or
        // unlisted status falls through to UNKNOWN.
        if ("SUCCESS".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-icbcasia-dc", new Object[0]), status, statusMsg);
        } else if ("FAIL".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QueryPayImpl_2", "ebg-aqap-banks-icbcasia-dc", new Object[0]), status, statusMsg);
        } else if ("PROCESSING".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPayImpl_3", "ebg-aqap-banks-icbcasia-dc", new Object[0]), status, statusMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", "ebg-aqap-banks-icbcasia-dc", new Object[0]), status, statusMsg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        return IcbcApiHelper.connection(API_PATH);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return API_PATH;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("境外付款结果查询", "QueryPayImpl_4", "ebg-aqap-banks-icbcasia-dc", new Object[0]);
    }
}
