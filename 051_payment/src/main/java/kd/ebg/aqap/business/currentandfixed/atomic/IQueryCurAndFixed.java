package kd.ebg.aqap.business.currentandfixed.atomic;

import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 活定互转结果查询
 */
public interface IQueryCurAndFixed extends IBankService {

    /**
     * 查询活定互转结果并更新各笔的状态，框架调用的入口
     */
    EBBankCurAndFixedResponse doBiz(BankCurAndFixedRequest request);
}
