package kd.ebg.aqap.business.financing.atomic;

import kd.ebg.aqap.business.financing.bank.BankFinancingRequest;
import kd.ebg.aqap.business.financing.bank.EBBankFinancingResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 理财购买结果查询
 */
public interface IQueryBuyFinancing extends IBankService {

    /**
     * 查询购买结果并更新理财业务的状态，框架调用的入口
     */
    EBBankFinancingResponse doBiz(BankFinancingRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankFinancingRequest request);
}
