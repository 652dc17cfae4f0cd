package kd.ebg.aqap.business.financing.atomic;

import kd.ebg.aqap.business.financing.bank.BankFinancingRequest;
import kd.ebg.aqap.business.financing.bank.EBBankFinancingResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 理财赎回结果查询
 */
public interface IQueryRedeemFinancing extends IBankService {

    /**
     * 查询赎回结果并更新理财业务的状态，框架调用的入口
     */
    EBBankFinancingResponse doBiz(BankFinancingRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankFinancingRequest request);
}
