/*
 * The same request type serves both submitting transfers and querying their results. The list of
 * transfer items is null until the caller sets it.
 */
package kd.ebg.aqap.business.currentandfixed.bank;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.model.CurAndFixedInfo;

/**
 * 活定互转（及其结果查询）请求：请求头中的子业务类型，及本次的活定互转业务
 */
public class BankCurAndFixedRequest extends BankRequest {
    private List<CurAndFixedInfo> cafInfos;

    public List<CurAndFixedInfo> getCafInfos() {
        return cafInfos;
    }

    public void setCafInfos(List<CurAndFixedInfo> cafInfos) {
        this.cafInfos = cafInfos;
    }
}
