/*
 * Carries the bank's apply-query result as the body on top of the common response fields.
 */
package kd.ebg.aqap.mservice.biz;

import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.aqap.common.entity.EBResponse;

/**
 * 申请结果查询的结果
 */
public class QueryApplyResponse extends EBResponse {
    private EBBankQueryApplyResponse body;

    public EBBankQueryApplyResponse getBody() {
        return body;
    }

    public void setBody(EBBankQueryApplyResponse body) {
        this.body = body;
    }
}
