/*
 * Queries the bank for the status of a single company payment. pack builds the query message with
 * QueryPayPacker. parse passes the bank reply to QueryPayParser, which records the resulting state
 * on the request's PaymentInfo. queryPay runs the inherited doBiz flow on the request.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class QueryCompanyPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    private QueryPayPacker queryPayPacker = new QueryPayPacker();

    private QueryPayParser queryPayParser = new QueryPayParser();

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return queryPayPacker.packQueryPay(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // The parser writes its result onto the request's payment infos, so the response is built
        // from the request's own list once parsing has finished.
        queryPayParser.parseQueryPay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // Each query covers one payment, and QueryPayParser only ever reads or updates the first
        // payment info.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账交易结果查询", "QueryCompanyPaymentImpl_0", "ebg-aqap-banks-czccb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo info) {
        return true;
    }

}
