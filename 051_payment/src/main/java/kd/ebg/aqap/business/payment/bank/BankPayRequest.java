/*
 * Request holding one package of payments for a pay or status query call, with a payment list that
 * is never null.
 */
package kd.ebg.aqap.business.payment.bank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款（及付款查询）请求：一个付款包中的付款信息
 */
public class BankPayRequest extends BankRequest {
    private List<PaymentInfo> paymentInfos = new ArrayList<>(16);

    public BankPayRequest() {
    }

    public BankPayRequest(List<PaymentInfo> paymentInfos) {
        setPaymentInfos(paymentInfos);
    }

    public List<PaymentInfo> getPaymentInfos() {
        return paymentInfos;
    }

    public void setPaymentInfos(List<PaymentInfo> paymentInfos) {
        // Null is replaced by a new empty list; any other list is kept by reference, so later
        // changes to it show in the request.
        this.paymentInfos = paymentInfos == null ? new ArrayList<PaymentInfo>(16) : paymentInfos;
    }

    /**
     * 付款信息数组，元素与 getPaymentInfos 是同一批对象
     */
    public PaymentInfo[] getPaymentInfoAsArray() {
        // Each call builds a new array, so reordering the array leaves the list untouched.
        return paymentInfos.toArray(new PaymentInfo[0]);
    }
}
