/*
 * Input for detail queries. Besides the date range, it carries paging inputs for banks whose
 * paging is driven by the caller: pageNum starts at 1 and nextPageTag starts as null. The response
 * type has fields with the same names that describe the next page.
 */
package kd.ebg.aqap.business.detail.bank;

import java.time.LocalDate;

import kd.ebg.aqap.common.framework.bank.info.BankRequest;

/**
 * 交易明细查询请求：请求头中的账户和币别，起止日期
 * 由调用方翻页的银行使用页码（从 1 开始）和银行返回的翻页标记
 */
public class BankDetailRequest extends BankRequest {
    private LocalDate startDate;
    private LocalDate endDate;
    /**
     * 要查询的页码，从 1 开始
     */
    private int pageNum = 1;
    /**
     * 银行上一页应答给出的下一页标记，第一页为 null
     */
    private String nextPageTag;

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate startDate) {
        this.startDate = startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public int getPageNum() {
        return pageNum;
    }

    /**
     * There is no range check, so a value below 1 is stored as given.
     */
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getNextPageTag() {
        return nextPageTag;
    }

    public void setNextPageTag(String nextPageTag) {
        this.nextPageTag = nextPageTag;
    }
}
