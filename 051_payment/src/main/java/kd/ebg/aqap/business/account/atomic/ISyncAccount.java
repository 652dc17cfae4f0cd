package kd.ebg.aqap.business.account.atomic;

import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.bank.info.BankRequest;
import kd.ebg.aqap.common.framework.bank.info.EBBankResponse;

/**
 * 同步银行账号
 */
public interface ISyncAccount extends IBankService {

    /**
     * 同步账号，框架调用的入口
     */
    EBBankResponse doBiz(BankRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankRequest request);
}
