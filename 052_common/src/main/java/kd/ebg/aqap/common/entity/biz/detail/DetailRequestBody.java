/*
 * Mutable set of query conditions for transaction details, held by DetailRequest.
 */
package kd.ebg.aqap.common.entity.biz.detail;

/**
 * 交易明细查询条件：账号、币种、起止日期（yyyy-MM-dd），是否异步返回
 */
public class DetailRequestBody {
    private String accNo;
    private String currency;
    /**
     * Dates are plain strings, so neither their format nor start-before-end is checked here.
     */
    private String startDate;
    private String endDate;
    /**
     * Primitive flag, so a body whose flag is never set reads false, meaning a non-asynchronous
     * query.
     */
    private boolean async;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }
}
