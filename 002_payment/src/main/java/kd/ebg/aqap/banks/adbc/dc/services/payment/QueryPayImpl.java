/*
 * Builds the payment-result query for a set of payments and hands the bank's reply to
 * QueryPayParser. pack takes the original batch number and the payer account from the first
 * payment only, then adds one OriginalListCode for each payment from its ListCode system field, so
 * the payments in one request are expected to share that batch and account. parse updates the
 * payments through the parser and wraps the request's list in the response. getBatchSize reports
 * 500 payments per query.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay.QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 支付结果查询（单笔转账、批量转账共用）：按原批次号和各笔的明细唯一编号（ListCode）查询，应答由 QueryPayParser 解析。
 * The request message type and element names are this project's own, after the pay requests' layout.
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * 支付结果查询报文类型
     */
    private static final String MSG_TYPE = "eb.pay.003.1";

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // An empty payment list fails here, because List.get(0) throws on an empty list.
        PaymentInfo first = paymentInfos.get(0);
        Element document = Packer.createDocument(MSG_TYPE);
        Element queryInfo = Packer.addChild(document, "QueryInfo");
        Packer.addChild(queryInfo, "OriginalBatchCode", first.getBankBatchSeqID());//原批次号
        Packer.addChild(queryInfo, "PayerAcct", first.getAccNo());//付款账号
        // The loop keeps the request's order, so the list codes appear in the message in the same
        // order as the payments.
        for (PaymentInfo paymentInfo : paymentInfos) {
            Packer.addChild(queryInfo, "OriginalListCode", PaymentInfoSysFiled.get(paymentInfo, "ListCode"));//原明细唯一编号
        }
        return Packer.pack(MSG_TYPE, Sequence.genSequence(), document);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The response is built from request.getPaymentInfos(), not from anything the parser
        // returns.
        new QueryPayParser().parseQueryPay(request.getPaymentInfoAsArray(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    @Override
    public String getBizCode() {
        return MSG_TYPE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("支付结果查询", "QueryPayImpl_0", "ebg-aqap-banks-adbc-dc", new Object[0]);
    }
}
