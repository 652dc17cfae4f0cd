/*
 * Detail reply. For a single page it also reports whether that page was the last and where the
 * next one starts. The list-only constructor, used for merged results, leaves lastPage false,
 * pageNum 0 and nextPageTag null.
 */
package kd.ebg.aqap.business.detail.bank;

import java.util.List;

import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;
import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 交易明细查询应答
 * 一页的应答还带是否最后一页、下一页页码和银行的下一页标记
 */
public class EBBankDetailResponse extends EBBankResponse {
    private List<DetailInfo> details;
    private boolean lastPage;
    private int pageNum;
    private String nextPageTag;

    public EBBankDetailResponse() {
    }

    public EBBankDetailResponse(List<DetailInfo> details) {
        this.details = details;
    }

    public List<DetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<DetailInfo> details) {
        this.details = details;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    /**
     * Defaults to false, so a parse that never sets it reports that more pages remain.
     */
    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    /**
     * 下一页页码
     */
    public int getPageNum() {
        return pageNum;
    }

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
