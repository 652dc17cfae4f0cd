/*
 * Template for product information queries. doBiz is the entry point that subclasses may override,
 * and process is the fixed single exchange that an override can reuse for each page.
 */
package kd.ebg.aqap.business.financing.atomic;

import kd.ebg.aqap.business.financing.bank.BankQueryFinancingDetailRequest;
import kd.ebg.aqap.business.financing.bank.EBBankQueryFinancingDetailResponse;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 理财产品信息查询的模板
 * 一次交互（process）：pack 组装报文，连接前置机发送并接收，parse 解析应答；
 * 银行分页时由实现在 doBiz 中重复 process 并合并
 */
public abstract class AbstractQueryFinancingImpl extends AbstractBankXmlImpl {

    /**
     * 组装请求报文
     */
    public abstract String pack(BankQueryFinancingDetailRequest request);

    /**
     * 解析应答报文
     */
    public abstract EBBankQueryFinancingDetailResponse parse(BankQueryFinancingDetailRequest request, String responseStr);

    /**
     * 是否由本实现处理该请求，默认处理
     */
    public boolean match(BankQueryFinancingDetailRequest request) {
        return true;
    }

    /**
     * 查询理财产品信息，默认一次交互
     */
    public EBBankQueryFinancingDetailResponse doBiz(BankQueryFinancingDetailRequest request) {
        // The default makes exactly one exchange, so any paging state or merging has to come from
        // an override.
        return process(request);
    }

    /**
     * 与前置机的一次交互：组装、连接、发送接收、解析，各步骤记录在上下文的处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public EBBankQueryFinancingDetailResponse process(BankQueryFinancingDetailRequest request) {
        // Each call builds and sends a new message. An override that pages calls this once per
        // page, after updating its own paging state.
        return exchange(() -> pack(request), response -> parse(request, response));
    }
}
