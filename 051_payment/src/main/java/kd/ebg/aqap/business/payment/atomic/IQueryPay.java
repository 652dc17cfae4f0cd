package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款状态查询原子服务
 */
public interface IQueryPay extends IBankService {
    /**
     * 向银行查询一个付款包的状态，返回时按银行结果更新了每笔付款的状态
     */
    EBBankPayResponse queryPay(BankPayRequest request);

    /**
     * 该实现是否查询这笔付款
     */
    boolean match(PaymentInfo paymentInfo);

    /**
     * 一次查询最多的付款笔数
     */
    int getBatchSize();
}
