/*
 * Sends one transfer per request through the bank SDK and turns the reply into payment states. pay
 * holds the SdkInit class lock for the whole call: it loads the SDK settings and builds the body
 * with pack, marks the payment SUBMITTING, invokes the service, and passes the serialized reply to
 * parse. A failure before the call, or an SDK error coded CONFIG or SIGN, fails the payments
 * through notSent. Any other SDK error, or a failure while parsing, leaves the payments UNKNOWN,
 * because the bank may already hold them. QueryPayImpl checks the results later.
 */
package kd.ebg.aqap.banks.zsb.opa.services.payment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.exception.SdkException;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 单笔转账（对公、对私，同行、跨行）
 * 经浙商 SDK 调用开放平台接口 yqwfw_transfer，一次一笔；请求体中的 clientSerialNo 为该笔付款的银行明细流水号，查询时按它查找
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(PayImpl.class);

    /**
     * This value serves both as the service name in the SDK header and as the biz code.
     */
    static final String MSG_TYPE = "yqwfw_transfer";

    /**
     * This is the resource project used for every localized message in this class.
     */
    private static final String PROJECT = "ebg-aqap-banks-zsb-opa";

    @Override
    public int getBatchSize() {
        // Each request carries one payment, and pack depends on that because it reads only the
        // first payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    /**
     * 单笔付款：子业务类型为 pay
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The comparison ignores case, so PAY and Pay also match.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    /**
     * 调用 SDK 发出付款，状态规则同 AbstractPayImpl：发出前出错为失败，发出后出错为交易未确认
     */
    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        // The whole pay holds the lock, so another thread cannot change the czb.sdk properties
        // between init and invoke.
        synchronized (SdkInit.class) {
            List<PaymentInfo> paymentInfos = request.getPaymentInfos();
            ApiHeader header;
            Map<String, Object> body;
            try {
                // Process flags record how far the pay got, but only when a context exists.
                setProcessFlag(PROCESS_PACK);
                SdkInit.init();
                // The JSON text from pack is parsed back into a map, because invoke takes the body
                // as a map.
                body = JSONObject.parseObject(pack(request));
                header = ZsbPayHelper.header(MSG_TYPE);
            } catch (RuntimeException e) {
                throw notSent(paymentInfos, e);
            }

            logger.info("浙商sdk付款请求流水号:{}", header.getTraceno());
            String rsp;
            try {
                setProcessFlag(PROCESS_CONNECTED);
                // SUBMITTING is set before invoke so the parse error path can tell which payments
                // it still has to settle: only payments left SUBMITTING are moved to UNKNOWN.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITTING, "", "", "");
                ApiRspData data = ServiceBean.getService().invoke(header, body);
                // The reply object is serialized to JSON text so parse reads it the same way as a
                // message string.
                rsp = JSON.toJSONString(data);
            } catch (SdkException e) {
                // 配置不全、签名失败时请求没有发出
                if ("CONFIG".equals(e.getErrorCode()) || "SIGN".equals(e.getErrorCode())) {
                    throw notSent(paymentInfos, e);
                }
                // Any other SDK error code is treated as sent but unanswered: the payments become
                // UNKNOWN, and a service exception is thrown instead of a pay-failure exception,
                // which leaves the result to the query.
                String message = String.format(ResManager.loadKDString("付款请求已发出，未收到银行应答：%1$s %2$s",
                        "PayImpl_0", PROJECT, new Object[0]), e.getErrorCode(), e.getErrorParams());
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, message, e.getErrorCode(), e.getErrorParams());
                ZsbPayHelper.recordException(e);
                throw EBExceiptionUtil.serviceException(message, e);
            }
            logger.info("浙商付款请求返回报文：" + rsp);

            try {
                setProcessFlag(PROCESS_PARSE);
                // An exception thrown by parse is caught by the handler below.
                return parse(request, rsp);
            } catch (RuntimeException e) {
                String message = String.format(ResManager.loadKDString("解析银行付款应答出错：%s",
                        "PayImpl_1", PROJECT, new Object[0]), e.getMessage());
                // Only payments still SUBMITTING are changed, so any state parse set before it
                // failed is kept.
                for (PaymentInfo paymentInfo : paymentInfos) {
                    if (paymentInfo.getStatus() == PaymentState.SUBMITTING.getId()) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, message, "", "");
                    }
                }
                ZsbPayHelper.recordException(e);
                throw EBExceiptionUtil.serviceException(message, e);
            }
        }
    }

    /**
     * 付款请求体（JSON）
     */
    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        // Passing true keeps insertion order, so the JSON fields come out in the order they are
        // put here.
        JSONObject body = new JSONObject(true);
        body.put("clientSerialNo", paymentInfo.getBankDetailSeqId()); // 客户端流水号
        body.put("payAccNo", paymentInfo.getAccNo()); // 付款账号
        body.put("payAccName", paymentInfo.getAccName()); // 付款户名
        body.put("rcvAccNo", paymentInfo.getIncomeAccNo()); // 收款账号
        body.put("rcvAccName", paymentInfo.getIncomeAccName()); // 收款户名
        // A null value is sent as blank so the key is still written, since fastjson leaves out
        // null values when it serializes.
        body.put("rcvBankName", nullAsBlank(paymentInfo.getIncomeBankName())); // 收款行名
        body.put("rcvBankNo", nullAsBlank(paymentInfo.getIncomeCnaps())); // 收款行联行号
        // The amount is rounded half-up to two places and written without an exponent, for example
        // 800 becomes 800.00 and 12.345 becomes 12.35.
        body.put("amount", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()); // 金额
        String currency = paymentInfo.getIsoCurrencyCode();
        // A missing or empty currency code is sent as CNY.
        body.put("currency", StringUtils.isEmpty(currency) ? "CNY" : currency); // 币种
        body.put("sameBankFlag", paymentInfo.is2SameBank() ? "1" : "0"); // 行内标志：1 行内，0 跨行
        body.put("personalFlag", paymentInfo.is2Individual() ? "1" : "0"); // 对私标志：1 对私，0 对公
        body.put("urgentFlag", paymentInfo.is2Urgent() ? "1" : "0"); // 加急标志
        body.put("use", nullAsBlank(paymentInfo.getUseCN())); // 用途
        body.put("remark", nullAsBlank(paymentInfo.getExplanation())); // 附言
        return body.toJSONString();
    }

    /**
     * 应答：resultcode 000000 为受理，body.status 为 S 成功、F 失败，其他为银行处理中；其他 resultcode 为银行拒绝，付款失败
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        JSONObject root = JSONObject.parseObject(rspStr);
        // resultcode and resultdesc are read from the top level of the serialized reply.
        String statusCode = root.getString("resultcode");
        String statusDesc = root.getString("resultdesc");
        // The comparison ignores case; a missing resultcode does not equal 000000, so the payments
        // fail.
        if (!"000000".equalsIgnoreCase(statusCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    String.format(ResManager.loadKDString("银行拒绝付款：%1$s %2$s", "PayImpl_2", PROJECT, new Object[0]), statusCode, statusDesc),
                    statusCode, statusDesc);
            return new EBBankPayResponse(paymentInfos);
        }
        // For an accepted reply, the states are set from the reply body by ZsbPayHelper, which the
        // query also uses, so both map statuses the same way.
        ZsbPayHelper.setStates(paymentInfos, root);
        return new EBBankPayResponse(paymentInfos);
    }

    private RuntimeException notSent(List<PaymentInfo> paymentInfos, Exception e) {
        // The message contains only the cause's message text.
        String message = String.format(ResManager.loadKDString("付款请求未发出：%s", "PayImpl_3", PROJECT, new Object[0]), e.getMessage());
        // Every payment in the request is failed with no bank code, the cause is recorded, and the
        // exception is returned for the caller to throw.
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, message, "", "");
        ZsbPayHelper.recordException(e);
        return EBExceiptionUtil.payFailException(message, e);
    }

    private static void setProcessFlag(int processFlag) {
        EBContext context = EBContext.getContext();
        if (context != null) {
            context.setProcessFlag(processFlag);
        }
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return MSG_TYPE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账", "PayImpl_4", PROJECT, new Object[0]);
    }
}
