package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankApplyResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 账户签约（解约）申请
 */
public interface IApply extends IBankService {

    /**
     * 提交申请，框架调用的入口
     */
    EBBankApplyResponse doBiz(BankApplyRequest request);
}
