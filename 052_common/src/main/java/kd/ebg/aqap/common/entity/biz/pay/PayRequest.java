/*
 * A PaymentInfo list beside the inherited header; an unset body stays null, which is distinct from
 * an empty list.
 */
package kd.ebg.aqap.common.entity.biz.pay;

import java.util.List;

import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款请求，请求体为逐笔付款信息
 */
public class PayRequest extends EBRequest {
    private List<PaymentInfo> body;

    public List<PaymentInfo> getBody() {
        return body;
    }

    public void setBody(List<PaymentInfo> body) {
        this.body = body;
    }
}
