/*
 * Body is a PayStatus list, the same record type the status response returns, so one shape flows
 * both ways.
 */
package kd.ebg.aqap.common.entity.biz.paystatus;

import java.util.List;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 更新付款状态请求：逐笔给出明细流水号和人工确认的状态
 */
public class PayStatusRequest extends EBRequest {
    private List<PayStatus> body;

    public List<PayStatus> getBody() {
        return body;
    }

    public void setBody(List<PayStatus> body) {
        this.body = body;
    }
}
