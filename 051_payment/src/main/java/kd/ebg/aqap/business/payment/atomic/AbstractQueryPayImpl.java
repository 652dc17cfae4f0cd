/*
 * Queries the status of one payment package: doBiz hands pack and parse to the inherited exchange
 * and never returns null. match picks the payments this class queries, with a per-payment query
 * class taking precedence over the pay class's default.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 付款状态查询原子服务的模板：打包 → 连接前置机 → 发送、接收 → 解析
 * 银行实现 pack、parse、getBatchSize，需要时复写 match、configFactory、recv、doBiz、queryPay
 * 查询不改变银行中的付款，出错时付款状态保持查询前的状态，异常记录在上下文后抛出；
 * 银行应答中没有的付款也保持原状态
 */
public abstract class AbstractQueryPayImpl extends AbstractBankXmlImpl implements IQueryPay {

    /**
     * 查询请求报文
     */
    public abstract String pack(BankPayRequest request);

    /**
     * 解析银行应答，按银行结果设置每笔付款的状态
     */
    public abstract EBBankPayResponse parse(BankPayRequest request, String responseStr);

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * 一次完整的查询交互
     */
    public EBBankPayResponse doBiz(BankPayRequest request) {
        EBBankPayResponse response = exchange(() -> pack(request), responseStr -> parse(request, responseStr));
        // Falls back to a response over the request's own list, so callers get the same
        // PaymentInfo objects either way.
        return response == null ? new EBBankPayResponse(request.getPaymentInfos()) : response;
    }

    /**
     * 默认：付款前置处理为该笔付款选的查询实现是本类；未选查询实现时，付款实现的默认查询实现是本类
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        String queryImplClassName = paymentInfo.getQueryImplClassName();
        // A whitespace-only name counts as unset; a non-blank name decides alone, even when it
        // names another class.
        if (queryImplClassName != null && !queryImplClassName.trim().isEmpty()) {
            return getClass().getName().equals(queryImplClassName);
        }
        // Otherwise the pay class is instantiated to read its default query class; with no pay
        // class the result is null, which matches nothing.
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setImplName(paymentInfo.getImplClassName());
        return getClass().getName().equals(busiImplInfo.getQueryImplName());
    }
}
