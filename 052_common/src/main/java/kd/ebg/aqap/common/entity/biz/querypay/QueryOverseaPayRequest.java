/*
 * Body lists detail sequence ID strings only, not PaymentInfo objects; null until setBody.
 */
package kd.ebg.aqap.common.entity.biz.querypay;

import java.util.List;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 跨境付款状态查询请求，请求体为明细流水号
 */
public class QueryOverseaPayRequest extends EBRequest {
    private List<String> body;

    public List<String> getBody() {
        return body;
    }

    public void setBody(List<String> body) {
        this.body = body;
    }
}
