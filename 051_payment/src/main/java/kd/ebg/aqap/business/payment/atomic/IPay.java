package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款原子服务
 */
public interface IPay extends IBankService {
    /**
     * 发送一个付款包，返回时包中每笔付款都带有银行结果对应的状态
     */
    EBBankPayResponse pay(BankPayRequest request);

    /**
     * 该实现是否处理这笔付款
     */
    boolean match(PaymentInfo paymentInfo);

    /**
     * 一个付款包最多的付款笔数
     */
    int getBatchSize();

    /**
     * 查询该实现所发付款状态的默认查询实现，可能为 null
     */
    Class<? extends IQueryPay> defaultQueryClass();
}
