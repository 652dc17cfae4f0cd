package kd.ebg.aqap.business.balance.atomic;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 余额查询（当日余额）
 */
public interface IBalance extends IBankService {

    /**
     * 查询余额，框架调用的入口
     */
    EBBankBalanceResponse balance(BankBalanceRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankBalanceRequest request);
}
