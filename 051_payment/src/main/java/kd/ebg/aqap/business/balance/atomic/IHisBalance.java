package kd.ebg.aqap.business.balance.atomic;

import java.time.LocalDate;

import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 历史余额查询
 */
public interface IHisBalance extends IBankService {

    /**
     * 查询起止日期内的历史余额，框架调用的入口
     */
    EBBankBalanceResponse hisBalance(BankBalanceRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankBalanceRequest request);

    /**
     * 银行可查询的最早日期，早于它的日期不能查询；null 表示不限
     */
    LocalDate limitDate();
}
