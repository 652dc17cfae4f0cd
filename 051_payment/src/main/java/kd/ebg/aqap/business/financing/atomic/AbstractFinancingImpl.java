/*
 * Template shared by financing purchase, redemption and their result queries: a subclass writes
 * pack and parse for its own operation, and doBiz runs one exchange with them.
 */
package kd.ebg.aqap.business.financing.atomic;

import kd.ebg.aqap.business.financing.bank.BankFinancingRequest;
import kd.ebg.aqap.business.financing.bank.EBBankFinancingResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 理财购买、赎回及其结果查询的模板
 * pack 组装报文，连接前置机发送并接收，parse 解析应答并更新理财业务的状态（FinancingUtil.setState）
 */
public abstract class AbstractFinancingImpl extends AbstractBankXmlImpl {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankFinancingRequest request);

    /**
     * 解析应答报文
     */
    public abstract EBBankFinancingResponse parse(BankFinancingRequest request, String responseStr);

    /**
     * 是否由本实现处理该请求，默认处理
     */
    public boolean match(BankFinancingRequest request) {
        // Returning true by default means an implementation accepts every request unless it
        // overrides this.
        return true;
    }

    /**
     * 与前置机的一次交互：组装、连接、发送接收、解析，各步骤记录在上下文的处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public EBBankFinancingResponse doBiz(BankFinancingRequest request) {
        return exchange(() -> pack(request), response -> parse(request, response));
    }
}
