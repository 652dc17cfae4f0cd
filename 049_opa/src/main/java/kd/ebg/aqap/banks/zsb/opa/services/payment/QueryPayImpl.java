/*
 * Looks up the result of each transfer one at a time through the bank SDK, under the same SdkInit
 * class lock that the pay uses. queryPay loads the SDK settings once. Then for each payment it
 * builds a one-item request, packs a body from the client serial, the account and the transfer
 * date, invokes the service, and lets parse update that payment. An accepted reply maps the body
 * status through ZsbPayHelper; any other result code only records the bank's code and text. An SDK
 * or runtime error stops the loop and is rethrown as a service exception.
 */
package kd.ebg.aqap.banks.zsb.opa.services.payment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.ServiceBean;
import com.czb.sap.sdk.exception.SdkException;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 单笔转账结果查询
 * 经浙商 SDK 调用开放平台接口 yqwfw_qryTransferResult，按付款时的客户端流水号（银行明细流水号）逐笔查询
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    static final String MSG_TYPE = "yqwfw_qryTransferResult";

    private static final String PROJECT = "ebg-aqap-banks-zsb-opa";

    @Override
    public int getBatchSize() {
        // The batch size is reported as one, but queryPay still loops over every payment it
        // receives.
        return 1;
    }

    /**
     * 逐笔调用 SDK 查询；出错时付款保持查询前的状态，异常记入上下文后抛出
     */
    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        // One lock covers init and the whole loop, so every call in the loop uses the properties
        // this request set.
        synchronized (SdkInit.class) {
            List<PaymentInfo> paymentInfos = request.getPaymentInfos();
            try {
                SdkInit.init();
                for (PaymentInfo paymentInfo : paymentInfos) {
                    // Each payment gets its own request, so pack, which reads only the first
                    // payment, and parse both act on that payment alone.
                    BankPayRequest single = new BankPayRequest(Collections.singletonList(paymentInfo));
                    ApiHeader header = ZsbPayHelper.header(MSG_TYPE);
                    logger.info("浙商sdk付款查询请求流水号:{}", header.getTraceno());
                    ApiRspData data = ServiceBean.getService().invoke(header, JSONObject.parseObject(pack(single)));
                    String rsp = JSON.toJSONString(data);
                    logger.info("浙商付款查询返回报文：" + rsp);
                    // Results are applied as the loop goes, so an error on a later payment leaves
                    // the earlier payments already updated.
                    parse(single, rsp);
                }
                return new EBBankPayResponse(paymentInfos);
            } catch (SdkException e) {
                ZsbPayHelper.recordException(e);
                // The message carries the SDK's error code and parameters, and payment states are
                // not touched on this path.
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("调用浙商sdk异常：%1$s %2$s",
                        "QueryPayImpl_0", PROJECT, new Object[0]), e.getErrorCode(), e.getErrorParams()), e);
            } catch (RuntimeException e) {
                ZsbPayHelper.recordException(e);
                throw EBExceiptionUtil.serviceException(e);
            }
        }
    }

    /**
     * 查询请求体（JSON），只查第一笔
     */
    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        JSONObject body = new JSONObject(true);
        body.put("clientSerialNo", paymentInfo.getBankDetailSeqId()); // 付款时的客户端流水号
        body.put("payAccNo", paymentInfo.getAccNo()); // 付款账号
        // The date comes from the submit-success time, falls back to the request time, and is
        // blank when both are missing, so a payment requested on one day but submitted the next is
        // queried under the later day.
        LocalDateTime submitTime = paymentInfo.getSubmitSuccessTime() != null ? paymentInfo.getSubmitSuccessTime() : paymentInfo.getRequestTime();
        body.put("transDate", submitTime == null ? "" : submitTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 付款日期
        return body.toJSONString();
    }

    /**
     * 应答：resultcode 000000 时按 body.status 设置状态；其他 resultcode（如查无此交易）不能确定付款结果，状态不变，只记录银行返回
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        JSONObject root = JSONObject.parseObject(rspStr);
        String statusCode = root.getString("resultcode");
        String statusDesc = root.getString("resultdesc");
        // A missing resultcode also takes this branch, because it does not equal 000000.
        if (!"000000".equalsIgnoreCase(statusCode)) {
            EBGBusinessUtils.setPaymentsWithoutStauts(paymentInfos,
                    String.format(ResManager.loadKDString("付款结果查询失败：%1$s %2$s", "QueryPayImpl_1", PROJECT, new Object[0]), statusCode, statusDesc),
                    statusCode, statusDesc);
            return new EBBankPayResponse(paymentInfos);
        }
        ZsbPayHelper.setStates(paymentInfos, root);
        return new EBBankPayResponse(paymentInfos);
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
        return ResManager.loadKDString("单笔转账结果查询", "QueryPayImpl_5", PROJECT, new Object[0]);
    }
}
