/*
 * Wraps the inherited header with a DetailRequestBody holding the query conditions; the body stays
 * null until set.
 */
package kd.ebg.aqap.common.entity.biz.detail;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 交易明细查询请求
 */
public class DetailRequest extends EBRequest {
    private DetailRequestBody body;

    public DetailRequestBody getBody() {
        return body;
    }

    public void setBody(DetailRequestBody body) {
        this.body = body;
    }
}
