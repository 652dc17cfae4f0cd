/*
 * Template for balance queries. Both balance and hisBalance go to doBiz, which either makes one
 * exchange through process or loops over pages in doBizWithPage. The page number and last-page
 * flag are inherited state that the loop resets and that the subclass's pack and parse read and
 * advance.
 */
package kd.ebg.aqap.business.balance.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 余额查询（当日、历史、批量）的模板
 * 一次交互：pack 组装报文，连接前置机发送并接收，parse 解析应答；银行分页时重复交互并合并各页
 */
public abstract class AbstractBalanceImpl extends AbstractBankXmlImpl {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankBalanceRequest request);

    /**
     * 解析应答报文
     */
    public abstract EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr);

    /**
     * 是否由本实现处理该请求，默认处理
     */
    public boolean match(BankBalanceRequest request) {
        return true;
    }

    /**
     * 该请求是否分页查询，默认否；分页时 pack/parse 通过 getCurrentPage/setCurrentPage/setLastPage 维护页码
     */
    public boolean isSupportPage(BankBalanceRequest request) {
        return false;
    }

    /**
     * 余额入口（IBalance、IBatchBalance、ITodayBatchBalance）
     */
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        return doBiz(request);
    }

    /**
     * 历史余额入口（IHisBalance）
     */
    public EBBankBalanceResponse hisBalance(BankBalanceRequest request) {
        return doBiz(request);
    }

    /**
     * 查询余额：分页时逐页查询并合并，否则一次交互
     */
    public EBBankBalanceResponse doBiz(BankBalanceRequest request) {
        if (isSupportPage(request)) {
            return doBizWithPage(request);
        }
        return process(request);
    }

    /**
     * 逐页查询直到 parse 标记最后一页，各页余额按顺序合并
     * 页码从 "0" 开始，pack 读取当前页，parse 推进页码并标记是否最后一页
     */
    public EBBankBalanceResponse doBizWithPage(BankBalanceRequest request) {
        // Resetting before the first page keeps page state left by an earlier query from affecting
        // this one.
        setCurrentPage("0");
        setLastPage(false);
        List<BalanceInfo> balances = new ArrayList<>(16);
        // The do-while always makes at least one exchange. It stops only after parse has set the
        // last-page flag to true.
        do {
            EBBankBalanceResponse response = process(request);
            // A null response or a null balance list adds nothing but still counts as a page. For
            // example, pages holding 3, null and 2 entries give 5 entries in page order.
            if (response != null && response.getBalances() != null) {
                balances.addAll(response.getBalances());
            }
        } while (!isLastPage());
        // Only the merged list is kept; every other field of the per-page responses is dropped.
        return new EBBankBalanceResponse(balances);
    }

    /**
     * 与前置机的一次交互：组装、连接、发送接收、解析，各步骤记录在上下文的处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public EBBankBalanceResponse process(BankBalanceRequest request) {
        return exchange(() -> pack(request), response -> parse(request, response));
    }
}
