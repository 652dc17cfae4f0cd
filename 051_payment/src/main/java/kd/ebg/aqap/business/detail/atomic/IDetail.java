package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;

/**
 * 当日交易明细查询
 */
public interface IDetail extends IBankService {

    /**
     * 查询当日明细，框架调用的入口
     */
    EBBankDetailResponse detail(BankDetailRequest request);

    /**
     * 同一银行版本有多个实现时，是否由本实现处理该请求
     */
    boolean match(BankDetailRequest request);
}
