/*
 * Handles the query step for NTLLMBRP allocations without calling the bank. doBiz returns the
 * request's payments unchanged, so they keep the state that AllocationSameBankPayImpl.parse gave
 * them. The other overrides return null or 1 and are not called by this doBiz.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.allocationtosamebank;

import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

/**
 * 同行大额资金划拨的查询，不访问银行，直接返回原支付信息
 */
public class AllocationSameBankQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        // No request is built or sent here; the payments are returned exactly as they came in.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public String pack(BankPayRequest request) {
        return null;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return null;
    }
}
