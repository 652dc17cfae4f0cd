/*
 * Sends one overseas payment to the ICBC open platform and records its state from the immediate
 * response. pack puts the payer, payee, bank codes, amount and purpose into the business content.
 * It uses the bank detail sequence ID as serial_no, which QueryPayImpl later sends to find the
 * payment. parse maps the return code to SUBMITED, FAIL or UNKNOWN on every payment in the
 * request. match accepts only payments whose sub-business type is "pay".
 */
package kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea;

import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.icbcasia.dc.utils.IcbcApiHelper;
import kd.ebg.aqap.banks.icbcasia.dc.utils.PayStatus;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 境外付款：单笔提交，serial_no 为银行明细流水号，查询时以它找到这笔付款
 * return_code 为 0 时银行已受理（已提交）；平台拒绝请求的错误码（见 PayStatus）为失败；其余为结果未知
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    public static final String API_PATH = "/api/mybank/enterprise/pay/overseapay/V1";

    /**
     * One payment per request, which matches the check in pack.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // More than one payment is rejected. An empty list fails at get(0) below.
        if (bankPayRequest.getPaymentInfos().size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("境外付款不支持批量",
                    "PaymentImpl_0", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        JSONObject biz = IcbcApiHelper.newBizContent();
        biz.put("serial_no", paymentInfo.getBankDetailSeqId());
        biz.put("payer_account", paymentInfo.getAccNo());
        biz.put("payer_name", paymentInfo.getAccName());
        // The payer's BIC comes from the bank configuration for the payer account. It is sent as
        // an empty string when none is configured, as are the other optional fields.
        biz.put("payer_bic", nullAsBlank(BankBusinessConfig.getBicCode(paymentInfo.getAccNo())));
        biz.put("payee_account", paymentInfo.getIncomeAccNo());
        biz.put("payee_name", paymentInfo.getIncomeAccName());
        biz.put("payee_bank_name", nullAsBlank(paymentInfo.getIncomeBankName()));
        biz.put("payee_bic", nullAsBlank(paymentInfo.getIncomeSwiftCode()));
        // Sent as "1" for a same-bank payee and "0" otherwise.
        biz.put("same_bank", paymentInfo.is2SameBank() ? "1" : "0");
        biz.put("currency", paymentInfo.getCurrency());
        // Truncated, not rounded, to two decimals: 100.129 is sent as "100.12". toPlainString
        // avoids exponent form.
        biz.put("amount", paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toPlainString());
        biz.put("purpose", nullAsBlank(paymentInfo.getExplanation()));
        return IcbcApiHelper.buildRequest(API_PATH, biz);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        JSONObject biz = IcbcApiHelper.parseResponse(responseStr);
        int code = IcbcApiHelper.getReturnCode(biz);
        String msg = IcbcApiHelper.getReturnMsg(biz);
        // Code 0 means the bank accepted the request, so the payment is only SUBMITED. Its final
        // state comes from QueryPayImpl.
        if (code == 0) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentImpl_1", "ebg-aqap-banks-icbcasia-dc", new Object[0]),
                    String.valueOf(code), msg);
        } else if (PayStatus.INSTANCE.isFail(code)) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PaymentImpl_2", "ebg-aqap-banks-icbcasia-dc", new Object[0]),
                    String.valueOf(code), msg);
        } else {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentImpl_3", "ebg-aqap-banks-icbcasia-dc", new Object[0]),
                    String.valueOf(code), msg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        return IcbcApiHelper.connection(API_PATH);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The comparison ignores case, and it is made on the constant, so a null sub-business type
        // gives false.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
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
        return ResManager.loadKDString("境外付款", "PaymentImpl_4", "ebg-aqap-banks-icbcasia-dc", new Object[0]);
    }
}
