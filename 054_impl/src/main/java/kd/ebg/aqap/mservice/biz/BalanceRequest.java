/*
 * Carries the account numbers to query and, for historical balances, the start and end dates as
 * strings, which BalanceBizService parses only when startDate is non-null.
 */
package kd.ebg.aqap.mservice.biz;

import java.util.List;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 余额查询请求：账号，历史余额另给起止日期（yyyy-MM-dd）
 */
public class BalanceRequest extends EBRequest {
    private List<String> accNos;
    /**
     * When startDate is set, endDate must be set too, because both are parsed.
     */
    private String startDate;
    private String endDate;

    public List<String> getAccNos() {
        return accNos;
    }

    public void setAccNos(List<String> accNos) {
        this.accNos = accNos;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
