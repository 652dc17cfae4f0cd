/*
 * Contract for balance queries over several accounts per call. Besides balance and match, an
 * implementation must give a batch size through limit(). async is optional and answers false
 * unless it is overridden.
 */
package kd.ebg.aqap.business.balance.atomic;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 批量余额查询：一次请求查询请求中账户列表（getBankAcntList）的余额，每批至多 limit() 个账户
 */
public interface IBatchBalance extends IBankService {

    /**
     * 查询本批账户的余额，框架调用的入口
     */
    EBBankBalanceResponse balance(BankBalanceRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankBalanceRequest request);

    /**
     * 一次请求最多的账户数，账户更多时由调用方分批
     */
    int limit();

    /**
     * 银行是否异步返回余额（提交后另行取结果），默认否
     */
    default boolean async() {
        return false;
    }
}
