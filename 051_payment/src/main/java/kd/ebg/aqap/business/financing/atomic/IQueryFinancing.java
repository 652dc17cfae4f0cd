package kd.ebg.aqap.business.financing.atomic;

import kd.ebg.aqap.business.financing.bank.BankQueryFinancingDetailRequest;
import kd.ebg.aqap.business.financing.bank.EBBankQueryFinancingDetailResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 理财产品信息查询
 */
public interface IQueryFinancing extends IBankService {

    /**
     * 查询理财产品信息，框架调用的入口
     */
    EBBankQueryFinancingDetailResponse doBiz(BankQueryFinancingDetailRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankQueryFinancingDetailRequest request);
}
