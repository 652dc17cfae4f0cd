package kd.ebg.aqap.business.currentandfixed.atomic;

import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 活定互转（活期与定期、通知存款之间的转存）
 */
public interface ICurAndFixed extends IBankService {

    /**
     * 提交活定互转并更新各笔的状态，框架调用的入口
     */
    EBBankCurAndFixedResponse doBiz(BankCurAndFixedRequest request);

    /**
     * 一次请求的笔数上限
     */
    int getBatchSize();
}
