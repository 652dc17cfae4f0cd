/*
 * A FinancingInfo list under the echoed header, the same type the financing requests send; null
 * until setBody.
 */
package kd.ebg.aqap.common.entity.biz.financing;

import java.util.List;

import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.model.financing.FinancingInfo;

/**
 * 理财业务结果：逐笔理财信息及其状态
 */
public class FinancingResponse extends EBResponse {
    private List<FinancingInfo> body;

    public List<FinancingInfo> getBody() {
        return body;
    }

    public void setBody(List<FinancingInfo> body) {
        this.body = body;
    }
}
