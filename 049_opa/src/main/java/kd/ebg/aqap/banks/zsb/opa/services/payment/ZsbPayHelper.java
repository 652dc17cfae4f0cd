/*
 * Maps the bank's single-transfer replies onto payment states for the payment and query classes,
 * and builds each SDK request header with a fresh trace number. setStates reads status, errMsg and
 * bankSerialNo once from the reply body and applies the same values to every payment in the list,
 * passing each through setState. setState decides the state from the status letter alone. No state
 * is kept between calls.
 */
package kd.ebg.aqap.banks.zsb.opa.services.payment;

import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.inf.ApiHeader;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 单笔转账（PayImpl）与其结果查询（QueryPayImpl）共用：SDK 请求头、应答 body 中的转账状态、异常记录
 */
final class ZsbPayHelper {

    private static final String PROJECT = "ebg-aqap-banks-zsb-opa";

    private ZsbPayHelper() {
    }

    /**
     * SDK 请求头：接口名和新的请求流水号
     */
    static ApiHeader header(String msgType) {
        ApiHeader header = new ApiHeader();
        header.setMsgtype(msgType);
        header.setTraceno(Sequence.genSequence());
        return header;
    }

    /**
     * resultcode 为 000000 的应答：按 body.status 设置各笔状态，有银行流水号（bankSerialNo）时记下
     */
    static void setStates(List<PaymentInfo> paymentInfos, JSONObject root) {
        // A reply without a body is not rejected: status and errMsg become empty, so every payment
        // falls to the processing branch of setState.
        JSONObject jsonBody = root.getJSONObject("body");
        String status = jsonBody == null ? "" : jsonBody.getString("status");
        String errMsg = jsonBody == null ? "" : jsonBody.getString("errMsg");
        // A missing bankSerialNo leaves each payment's existing serial number untouched instead of
        // clearing it.
        String bankSerialNo = jsonBody == null ? null : jsonBody.getString("bankSerialNo");
        for (PaymentInfo paymentInfo : paymentInfos) {
            if (!StringUtils.isEmpty(bankSerialNo)) {
                paymentInfo.setBankSerialNo(bankSerialNo);
            }
            setState(paymentInfo, status, errMsg);
        }
    }

    /**
     * 转账状态：S 成功，F 失败，其他（处理中等）为银行处理中
     */
    static void setState(PaymentInfo paymentInfo, String status, String errMsg) {
        // The comparison is case-insensitive and tolerates a null status, which reaches the final
        // branch.
        if ("S".equalsIgnoreCase(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_2", PROJECT, new Object[0]), status, errMsg);
        } else if ("F".equalsIgnoreCase(status)) {
            // The bank's errMsg, when present, replaces the generic failure text shown to the
            // user.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    StringUtils.isEmpty(errMsg) ? ResManager.loadKDString("交易失败", "QueryPayImpl_3", PROJECT, new Object[0]) : errMsg,
                    status, errMsg);
        } else {
            // Any other status, including empty or null, is treated as still pending rather than
            // failed, so a later query can settle it.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPayImpl_4", PROJECT, new Object[0]), status, errMsg);
        }
    }

    /**
     * Without an EBContext on the current thread the exception is silently dropped; it is not
     * rethrown.
     */
    static void recordException(Exception e) {
        EBContext context = EBContext.getContext();
        if (context != null) {
            context.setExceptionMsg(e);
        }
    }
}
