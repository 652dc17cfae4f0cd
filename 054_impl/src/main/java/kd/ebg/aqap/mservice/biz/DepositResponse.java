package kd.ebg.aqap.mservice.biz;

import java.util.List;

import kd.ebg.aqap.common.entity.EBResponse;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 定活互转结果：逐笔定活互转信息及其状态
 */
public class DepositResponse extends EBResponse {
    private List<CurAndFixedInfo> body;

    public List<CurAndFixedInfo> getBody() {
        return body;
    }

    public void setBody(List<CurAndFixedInfo> body) {
        this.body = body;
    }
}
