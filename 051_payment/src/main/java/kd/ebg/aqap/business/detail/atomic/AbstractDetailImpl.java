/*
 * Template for transaction detail queries. Both detail and hisDetail go to commonDetail, which
 * either makes one exchange through doBiz or pages. The page state (current page and last-page
 * flag) is inherited and shared with the subclass's pack and parse, which read and advance it.
 */
package kd.ebg.aqap.business.detail.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 交易明细查询（当日、历史）的模板
 * 一次交互：pack 组装报文，连接前置机发送并接收，parse 解析应答；银行分页时重复交互并合并各页
 */
public abstract class AbstractDetailImpl extends AbstractBankXmlImpl {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankDetailRequest request);

    /**
     * 解析应答报文
     */
    public abstract EBBankDetailResponse parse(BankDetailRequest request, String responseStr);

    /**
     * 是否由本实现处理该请求，默认处理
     */
    public boolean match(BankDetailRequest request) {
        return true;
    }

    /**
     * 是否分页查询，默认否；分页时 pack/parse 通过 getCurrentPage/setCurrentPage/setLastPage 维护页码
     */
    public boolean isSupportPage() {
        // Unlike the balance template, this takes no request, so paging is fixed for each
        // implementation rather than decided per request.
        return false;
    }

    /**
     * 当日明细入口（IDetail）
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        return commonDetail(request);
    }

    /**
     * 历史明细入口（IHisDetail）
     */
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return commonDetail(request);
    }

    /**
     * 查询明细：分页时从页码 "0" 起逐页查询直到 parse 标记最后一页，各页明细按顺序合并；否则一次交互
     */
    public EBBankDetailResponse commonDetail(BankDetailRequest request) {
        if (!isSupportPage()) {
            return doBiz(request);
        }
        // Resetting first keeps a previous query's page state from ending this one early.
        setCurrentPage("0");
        setLastPage(false);
        List<DetailInfo> details = new ArrayList<>(16);
        do {
            EBBankDetailResponse response = doBiz(request);
            if (response != null && response.getDetails() != null) {
                details.addAll(response.getDetails());
            }
        } while (!isLastPage());
        // Only the merged details are returned; each page's lastPage, pageNum and nextPageTag are
        // dropped.
        return new EBBankDetailResponse(details);
    }

    /**
     * 与前置机的一次交互：组装、连接、发送接收、解析，各步骤记录在上下文的处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        return exchange(() -> pack(request), response -> parse(request, response));
    }
}
