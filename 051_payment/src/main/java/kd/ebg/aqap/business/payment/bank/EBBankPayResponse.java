/*
 * Response returning the payments whose states a pay or query call set; a null list becomes an
 * empty one and any other list is kept by reference, which lets the templates wrap the request's
 * own list.
 */
package kd.ebg.aqap.business.payment.bank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款（及付款查询）应答：已由银行服务设置了状态的付款信息
 */
public class EBBankPayResponse extends EBBankResponse {
    private List<PaymentInfo> paymentInfos = new ArrayList<>(16);

    public EBBankPayResponse() {
    }

    public EBBankPayResponse(List<PaymentInfo> paymentInfos) {
        setPaymentInfos(paymentInfos);
    }

    public List<PaymentInfo> getPaymentInfos() {
        return paymentInfos;
    }

    public void setPaymentInfos(List<PaymentInfo> paymentInfos) {
        this.paymentInfos = paymentInfos == null ? new ArrayList<PaymentInfo>(16) : paymentInfos;
    }
}
