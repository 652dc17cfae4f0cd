package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 账户签约结果查询
 */
public interface IQueryApply extends IBankService {

    /**
     * 查询申请结果，框架调用的入口
     */
    EBBankQueryApplyResponse doBiz(BankQueryApplyRequest request);
}
