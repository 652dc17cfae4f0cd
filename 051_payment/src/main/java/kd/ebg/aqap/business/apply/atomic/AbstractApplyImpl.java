/*
 * Template for account sign-up and cancellation requests: subclasses write pack and parse, and
 * doBiz hands both to exchange from AbstractBankXmlImpl, one as the supplier of the request text
 * and the other as the function from the reply text to the response.
 */
package kd.ebg.aqap.business.apply.atomic;

import kd.ebg.aqap.business.apply.bank.BankApplyRequest;
import kd.ebg.aqap.business.apply.bank.EBBankApplyResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 账户签约（解约）申请的模板
 * pack 组装报文，连接前置机发送并接收，parse 解析应答
 */
public abstract class AbstractApplyImpl extends AbstractBankXmlImpl {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankApplyRequest request);

    /**
     * 解析应答报文
     */
    public abstract EBBankApplyResponse parse(BankApplyRequest request, String responseStr);

    /**
     * 与前置机的一次交互：组装、连接、发送接收、解析，各步骤记录在上下文的处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public EBBankApplyResponse doBiz(BankApplyRequest request) {
        // Both lambdas capture the same request, so parse reads the request that was packed.
        return exchange(() -> pack(request), response -> parse(request, response));
    }
}
