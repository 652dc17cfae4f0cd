/*
 * Template for querying the results of current/fixed transfers. It is built like the submit
 * template: a subclass writes pack and parse, and doBiz runs them.
 */
package kd.ebg.aqap.business.currentandfixed.atomic;

import kd.ebg.aqap.business.currentandfixed.bank.BankCurAndFixedRequest;
import kd.ebg.aqap.business.currentandfixed.bank.EBBankCurAndFixedResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 活定互转结果查询的模板
 * pack 组装报文，连接前置机发送并接收，parse 解析应答并更新各笔的状态（CAFUtil.setState）
 */
public abstract class AbstractQueryCAFImpl extends AbstractBankXmlImpl {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankCurAndFixedRequest request);

    /**
     * 解析应答报文
     */
    public abstract EBBankCurAndFixedResponse parse(BankCurAndFixedRequest request, String responseStr);

    /**
     * 与前置机的一次交互：组装、连接、发送接收、解析，各步骤记录在上下文的处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public EBBankCurAndFixedResponse doBiz(BankCurAndFixedRequest request) {
        // Exactly one exchange per call. Any status updates on the items happen inside the
        // subclass's parse, not here.
        return exchange(() -> pack(request), response -> parse(request, response));
    }
}
