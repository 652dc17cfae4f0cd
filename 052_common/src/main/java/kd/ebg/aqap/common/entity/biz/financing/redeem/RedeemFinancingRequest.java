/*
 * Body is a FinancingInfo list, one entry per redemption to submit, the same type the result query
 * sends.
 */
package kd.ebg.aqap.common.entity.biz.financing.redeem;

import java.util.List;

import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

/**
 * 赎回理财请求，请求体为理财信息
 */
public class RedeemFinancingRequest extends EBRequest {
    private List<FinancingInfo> body;

    public List<FinancingInfo> getBody() {
        return body;
    }

    public void setBody(List<FinancingInfo> body) {
        this.body = body;
    }
}
