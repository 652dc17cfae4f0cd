package kd.ebg.aqap.common.entity.biz.paystatus;

import java.util.List;

import kd.ebg.aqap.common.entity.EBResponse;

/**
 * 更新付款状态的结果，逐笔给出更新后的状态，找不到的付款状态为空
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
