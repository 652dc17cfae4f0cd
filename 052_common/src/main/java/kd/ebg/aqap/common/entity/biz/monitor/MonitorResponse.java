/*
 * Primitive boolean body, so a response never given a value reads false, as if unanswered.
 */
package kd.ebg.aqap.common.entity.biz.monitor;

import kd.ebg.aqap.common.entity.EBResponse;

/**
 * 银行接口连接检测结果：前置机是否应答
 */
public class MonitorResponse extends EBResponse {
    private boolean body;

    public boolean getBody() {
        return body;
    }

    public void setBody(boolean body) {
        this.body = body;
    }
}
