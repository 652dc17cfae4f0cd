/*
 * Static helpers that templates and bank parsers use to record outcomes in place on PaymentInfo
 * objects. One core setter performs the state change, and the list and array overloads apply it to
 * each payment. Two setters record bank codes without a state change, and three lookup rules find
 * the payment a line of a bank answer refers to.
 */
package kd.ebg.aqap.business.payment.utils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款结果工具：按银行应答设置付款状态，在请求的付款中找出应答中的一笔
 */
public final class EBGBusinessUtils {

    private EBGBusinessUtils() {
    }

    /**
     * 设置付款状态及银行返回的状态码和信息
     * 原状态记入 backStatus；statusMsg 为空时用状态的说明。第一次设为银行处理中、成功或未确认时，
     * 记下成功提交银行的时间，之后查询银行时用它
     *
     * @param paymentInfo 付款
     * @param state       新状态
     * @param statusMsg   状态说明
     * @param bankStatus  银行返回的状态码
     * @param bankMsg     银行返回的信息
     */
    public static void setPaymentState(PaymentInfo paymentInfo, PaymentState state, String statusMsg,
            String bankStatus, String bankMsg) {
        // Read before setStatus, so backStatus holds the status this call replaces; for example,
        // SUBMITTING then UNKNOWN leaves backStatus at SUBMITTING's id.
        paymentInfo.setBackStatus(paymentInfo.getStatus());
        paymentInfo.setStatus(state.getId());
        paymentInfo.setStatusName(state.getEnName());
        // A null or empty message falls back to the state's Chinese name.
        paymentInfo.setStatusMsg(StringUtils.isEmpty(statusMsg) ? state.getCnName() : statusMsg);
        paymentInfo.setBankStatus(bankStatus);
        paymentInfo.setBankMsg(bankMsg);
        // Set only once: a payment turned UNKNOWN after a send failure keeps that first time when
        // a later query sets SUCCESS, and SUBMITTING or FAIL never set it.
        if (paymentInfo.getSubmitSuccessTime() == null
                && (state == PaymentState.SUBMITED || state == PaymentState.SUCCESS || state == PaymentState.UNKNOWN)) {
            paymentInfo.setSubmitSuccessTime(LocalDateTime.now());
        }
    }

    /**
     * 为每笔付款设置同一状态
     */
    public static void setPaymentState(List<PaymentInfo> paymentInfos, PaymentState state, String statusMsg,
            String bankStatus, String bankMsg) {
        // An empty list changes nothing; a null list throws NullPointerException.
        for (PaymentInfo paymentInfo : paymentInfos) {
            setPaymentState(paymentInfo, state, statusMsg, bankStatus, bankMsg);
        }
    }

    public static void setPaymentState(PaymentInfo[] paymentInfos, PaymentState state, String statusMsg,
            String bankStatus, String bankMsg) {
        // Arrays.asList wraps the array without copying, so the array's own objects are updated.
        setPaymentState(Arrays.asList(paymentInfos), state, statusMsg, bankStatus, bankMsg);
    }

    /**
     * 只记录说明及银行返回的状态码和信息，付款状态不变（银行结果不能确定状态时）
     */
    public static void setPaymentsWithoutStauts(List<PaymentInfo> paymentInfos, String statusMsg, String bankStatus,
            String bankMsg) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Unlike setPaymentState, the message is stored as given, even when empty, and status
            // and backStatus are left untouched.
            paymentInfo.setStatusMsg(statusMsg);
            setPaymentWithoutStauts(paymentInfo, bankStatus, bankMsg);
        }
    }

    /**
     * 只记录银行返回的状态码和信息，付款状态不变
     */
    public static void setPaymentWithoutStauts(PaymentInfo paymentInfo, String bankStatus, String bankMsg) {
        paymentInfo.setBankStatus(bankStatus);
        paymentInfo.setBankMsg(bankMsg);
    }

    /**
     * 按银行明细流水号找付款，没有时返回 null
     */
    public static PaymentInfo selectPaymentInfo(List<PaymentInfo> paymentInfos, String bankDetailSeqID) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            // A null id matches nothing, and the first payment with an equal id wins.
            if (bankDetailSeqID != null && bankDetailSeqID.equals(paymentInfo.getBankDetailSeqID())) {
                return paymentInfo;
            }
        }
        return null;
    }

    public static PaymentInfo selectPaymentInfo(PaymentInfo[] paymentInfos, String bankDetailSeqID) {
        return selectPaymentInfo(Arrays.asList(paymentInfos), bankDetailSeqID);
    }

    /**
     * 按收款账号和金额找付款，金额按数值比较（100 与 100.00 相同）；有多笔时取第一笔，没有时返回 null
     */
    public static PaymentInfo selectPaymentInfo(List<PaymentInfo> paymentInfos, String incomeAccNo, BigDecimal amount) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Both amounts must be non-null; compareTo ignores scale, so an amount of 100 finds a
            // payment of 100.00.
            if (incomeAccNo != null && incomeAccNo.equals(paymentInfo.getIncomeAccNo())
                    && amount != null && paymentInfo.getAmount() != null
                    && amount.compareTo(paymentInfo.getAmount()) == 0) {
                return paymentInfo;
            }
        }
        return null;
    }

    public static PaymentInfo selectPaymentInfo(PaymentInfo[] paymentInfos, String incomeAccNo, BigDecimal amount) {
        return selectPaymentInfo(Arrays.asList(paymentInfos), incomeAccNo, amount);
    }

    /**
     * 按银行批次流水号和包内序号找付款，没有时返回 null
     */
    public static PaymentInfo selectPaymentInfo(List<PaymentInfo> paymentInfos, String bankBatchSeqID, String bankSerialNo) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            // The batch id and the serial number must both be non-null and equal; a payment
            // matching only one of them is skipped.
            if (bankBatchSeqID != null && bankBatchSeqID.equals(paymentInfo.getBankBatchSeqID())
                    && bankSerialNo != null && bankSerialNo.equals(paymentInfo.getBankSerialNo())) {
                return paymentInfo;
            }
        }
        return null;
    }
}
