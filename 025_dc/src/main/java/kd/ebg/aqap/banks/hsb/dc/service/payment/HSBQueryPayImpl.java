/*
 * Shared status query for both single-transfer kinds. Each request carries one payment: pack
 * delegates to HSBPayHelper.packQuery, and parse updates that payment's state in place through
 * parseQuery, then returns the same list. Subclasses supply only the description.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment;

import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

/**
 * 单笔转账结果查询（200205交易）的公共部分，资金划拨、对外支付相同：按付款时的请求流水号查询交易流水状态
 */
public abstract class HSBQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, which is why pack and parse read only get(0).
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return HSBPayHelper.packQuery(bankPayRequest.getPaymentInfos().get(0));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        HSBPayHelper.parseQuery(bankPayRequest.getPaymentInfos().get(0), responseStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return HSBPayHelper.QUERY_TR_CODE;
    }
}
