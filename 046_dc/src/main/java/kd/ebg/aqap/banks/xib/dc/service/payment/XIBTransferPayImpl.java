/*
 * Sends one transfer per request and maps the bank's immediate answer onto the payment's state.
 * Subclasses supply the transaction code and may add payee-bank and flag fields through two hooks
 * that pack calls at fixed points, so body fields keep one order for every transfer type. parse
 * fails the payment when the bank refuses the request and otherwise follows body.transStatus.
 * Payments left submitted or unknown are settled later by the query class that defaultQueryClass
 * names.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 单笔转账(IESI109007)、资金调拨(IESI109006)的公共部分：报文字段相同（单笔转账另有收款行和标志字段），应答相同
 * transId 为该笔付款的银行明细流水号，结果由 QueryImpl(IESI109008) 查询
 */
public abstract class XIBTransferPayImpl extends AbstractPayImpl implements IPay {

    protected static final String PROJECT = "ebg-aqap-banks-xib-dc";

    /**
     * Set once by the subclass constructor, and used both as the code in the request head and as
     * getBizCode.
     */
    private final String transCode;

    protected XIBTransferPayImpl(String transCode) {
        this.transCode = transCode;
    }

    /**
     * 收款户名之后、金额之前的收款行字段，默认没有
     */
    protected void packPayeeBank(JsonObject reqBody, PaymentInfo info) {
    }

    /**
     * 币种之后、用途之前的标志字段，默认没有
     */
    protected void packFlags(JsonObject reqBody, PaymentInfo info) {
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack reads only the first payment info.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo info = bankPayRequest.getPaymentInfos().get(0);
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("transId", info.getBankDetailSeqID()); // 交易流水号
        reqBody.addProperty("payAcctNo", info.getAccNo()); // 付款（转出）账号
        reqBody.addProperty("payAcctName", info.getAccName()); // 付款（转出）户名
        reqBody.addProperty("rcvAcctNo", info.getIncomeAccNo()); // 收款（转入）账号
        reqBody.addProperty("rcvAcctName", info.getIncomeAccName()); // 收款（转入）户名
        packPayeeBank(reqBody, info);
        // Goes through amount, so a null amount throws before anything is signed or sent.
        reqBody.addProperty("amount", amount(info)); // 金额
        // A payment with no currency is sent as CNY.
        reqBody.addProperty("currency", StringUtils.isEmpty(info.getCurrency()) ? "CNY" : info.getCurrency()); // 币种
        packFlags(reqBody, info);
        // A null purpose or remark is sent as an empty string.
        reqBody.addProperty("purpose", XMB_Json.blank(info.getUseCN())); // 用途
        reqBody.addProperty("remark", XMB_Json.blank(info.getExplanation())); // 附言
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(transCode, reqBody));
    }

    /**
     * 转账应答：返回码 00000 时按 body.transStatus（0 成功，1 失败，2 处理中，其他未知）；
     * 其他返回码为银行拒绝受理，付款失败
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String respMsg) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse rsp = XMB_Parser.paseHeadRoot(respMsg);
        String responseCode = rsp.getResponseCode();
        String responseMessage = rsp.getResponseMessage();
        // Any code other than 00000 fails every payment in the request without reading the body,
        // and the bank's message goes into the state text.
        if (!"00000".equalsIgnoreCase(responseCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    String.format(ResManager.loadKDString("银行拒绝受理：%s", "PaymentImpl_0", PROJECT, new Object[0]), responseMessage),
                    responseCode, responseMessage);
            return new EBBankPayResponse(paymentInfos);
        }
        // Parsed again because the head parser gives only the code and message. A missing body
        // leaves transStatus null, which ends in UNKNOWN below.
        JsonObject body = new JsonParser().parse(respMsg).getAsJsonObject().getAsJsonObject("body");
        String transStatus = body == null ? null : XMB_Json.text(body, "transStatus");
        String errCode = body == null ? "" : XMB_Json.blank(XMB_Json.text(body, "errCode"));
        String errMsg = body == null ? "" : XMB_Json.blank(XMB_Json.text(body, "errMsg"));
        if ("0".equals(transStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "PaymentImpl_1", PROJECT, new Object[0]), errCode, responseMessage);
        } else if ("1".equals(transStatus)) {
            // For failed, pending and unknown results, the bank message and errMsg are joined with
            // "||" so both reach the payment's message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PaymentImpl_2", PROJECT, new Object[0]), errCode, responseMessage + "||" + errMsg);
        } else if ("2".equals(transStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentImpl_3", PROJECT, new Object[0]), errCode, responseMessage + "||" + errMsg);
        } else {
            // Also covers a missing body, a missing transStatus and any unlisted value, so no
            // reply counts as success by default.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易状态未知", "PaymentImpl_4", PROJECT, new Object[0]), errCode, responseMessage + "||" + errMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    private static String amount(PaymentInfo info) {
        if (info.getAmount() == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("付款金额为空", "PaymentImpl_5", PROJECT, new Object[0]));
        }
        // Two decimals with half-up rounding in plain notation: 12.345 becomes "12.35", 100
        // becomes "100.00", and 1E+3 becomes "1000.00" rather than exponent form.
        return info.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return transCode;
    }
}
