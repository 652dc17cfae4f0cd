package kd.ebg.aqap.mservice.biz;

import java.util.List;

import kd.ebg.aqap.common.entity.EBRequest;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 定活互转请求及其结果查询请求，请求体为逐笔定活互转信息
 */
public class DepositRequest extends EBRequest {
    private List<CurAndFixedInfo> body;

    public List<CurAndFixedInfo> getBody() {
        return body;
    }

    public void setBody(List<CurAndFixedInfo> body) {
        this.body = body;
    }
}
