/*
 * A PayStatus list, one entry per payment, beside the echoed header; null until setBody.
 */
package kd.ebg.aqap.common.entity.biz.paystatus;

import java.util.List;

import kd.ebg.aqap.common.entity.EBResponse;

/**
 * 付款的状态应答（付款、付款查询、更新付款状态），逐笔给出状态，找不到的付款状态为空
 */
public class PayStatusResponse extends EBResponse {
    private List<PayStatus> body;

    public List<PayStatus> getBody() {
        return body;
    }

    public void setBody(List<PayStatus> body) {
        this.body = body;
    }
}
