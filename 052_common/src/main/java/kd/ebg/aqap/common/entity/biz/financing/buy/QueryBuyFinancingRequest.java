/*
 * Body is a FinancingInfo list, the same record type FinancingResponse returns, so results can be
 * matched item by item.
 */
package kd.ebg.aqap.common.entity.biz.financing.buy;

import java.util.List;

import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

/**
 * 购买理财结果查询请求，请求体为理财信息
 */
public class QueryBuyFinancingRequest extends EBRequest {
    private List<FinancingInfo> body;

    public List<FinancingInfo> getBody() {
        return body;
    }

    public void setBody(List<FinancingInfo> body) {
        this.body = body;
    }
}
