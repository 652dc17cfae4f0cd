/*
 * Queries the result of an internal transfer one payment at a time. It calls packQueryPay with
 * BUSCOD N02020 and the first payment's detail reference, and reads the reply with
 * parseQueryBatchPay. It claims only payments whose recorded implementation class name equals
 * AllocationPayImpl's, ignoring case, and it sends its requests with a text/xml content type.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.allocation;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayPacker;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 查询资金划拨（内部转账，Payment，N02020）的支付结果，报文与对公支付的查询相同，只是业务类型不同。
 */
public class AllocationQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // One payment per query; pack and parse use the first payment of the list.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "GetPaymentInfo";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询资金划拨（内部转账）的支付结果", "AllocationQueryPayImpl_0",
                "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The comparison ignores case; payments recorded under any other class name are left to
        // other query classes.
        return AllocationPayImpl.class.getName().equalsIgnoreCase(paymentInfo.getImplClassName());
    }

    @Override
    public String pack(BankPayRequest request) {
        // getBankDetailSeqId adds "KD_" when the first payment carries a KD flag.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Must be the BUSCOD AllocationPayImpl sent the payment under.
        return CMB_DC_QueryPayPacker.packQueryPay(paymentInfos, "N02020",
                PaymentUtil.getBankDetailSeqId(paymentInfos.get(0)));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // N02020 is always queried by business reference (see CMB_DC_QueryPayPacker.packQueryPay).
        CMB_DC_QueryPayParser.parseQueryBatchPay(paymentInfos, responseStr);
        // The response wraps the same list that was passed to the parser.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The base configuration runs first, and the Content-Type header is added after it.
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
