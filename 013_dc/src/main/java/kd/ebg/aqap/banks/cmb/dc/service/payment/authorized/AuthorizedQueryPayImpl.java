/*
 * Queries the result of payments sent through AuthorizedPayImpl. doBiz runs pack, which builds an
 * N02030 query from the first payment's bank detail sequence ID through CMB_DC_QueryPayPacker. It
 * then runs parse, which lets CMB_DC_QueryPayParser update the request's payments and wraps them
 * in the response.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.authorized;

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

public class AuthorizedQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * One payment per query, which fits pack reading only the first entry's sequence ID.
     */
    @Override
    public int getBatchSize() {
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
        return ResManager.loadKDString("查询支付结果", "AuthorizedQueryPayImpl_0",
            "ebg-aqap-banks-cmb-dc", new Object[0]);
    }


    /**
     * Picks payments whose recorded implementation class name equals AuthorizedPayImpl's full
     * name, ignoring case.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return paymentInfo.getImplClassName().equalsIgnoreCase(AuthorizedPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // This is the same N02030 code that AuthorizedPayImpl writes into BUSCOD.
        String buscod = "N02030";
        return CMB_DC_QueryPayPacker.packQueryPay(paymentInfos, buscod,
                PaymentUtil.getBankDetailSeqId(paymentInfo));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {

        // Always uses parseQueryBatchPay; there is no REQNUBR check here as there is in
        // CompanyQueryPayImpl.
        CMB_DC_QueryPayParser.parseQueryBatchPay(request.getPaymentInfos(), responseStr);

        return new EBBankPayResponse(request.getPaymentInfos());
    }


    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
