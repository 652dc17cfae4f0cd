/*
 * Template for querying the result of a signing application: a subclass writes pack and parse, and
 * doBiz runs one exchange with them.
 */
package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankQueryApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 账户签约结果查询的模板
 * pack 组装报文，连接前置机发送并接收，parse 解析应答
 */
public abstract class AbstractQueryApplyImpl extends AbstractBankXmlImpl {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankQueryApplyRequest request);

    /**
     * 解析应答报文
     */
    public abstract EBBankQueryApplyResponse parse(BankQueryApplyRequest request, String responseStr);

    /**
     * 与前置机的一次交互：组装、连接、发送接收、解析，各步骤记录在上下文的处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public EBBankQueryApplyResponse doBiz(BankQueryApplyRequest request) {
        // Both steps are passed as lambdas, so pack and parse see the same request that doBiz
        // received.
        return exchange(() -> pack(request), response -> parse(request, response));
    }
}
