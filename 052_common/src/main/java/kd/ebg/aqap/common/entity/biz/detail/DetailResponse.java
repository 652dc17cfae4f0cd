/*
 * A list of DetailInfo records under the echoed header; null until setBody, which is distinct from
 * an empty list.
 */
package kd.ebg.aqap.common.entity.biz.detail;

import java.util.List;

import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 交易明细查询结果
 */
public class DetailResponse extends EBResponse {
    private List<DetailInfo> body;

    public List<DetailInfo> getBody() {
        return body;
    }

    public void setBody(List<DetailInfo> body) {
        this.body = body;
    }
}
