/*
 * Packs and parses status queries for linked payments, one payment at a time. The business code is
 * chosen from the payment's sub-type, with the same rule LinkPayImpl.pack uses, and the payment's
 * detail sequence id is passed to the shared query packer. CMB_DC_QueryPayParser reads the reply.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.linkpay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayPacker;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_QueryPayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class LinkQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, so pack reads only the first payment.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "qiang";
    }

    @Override
    public String getBizCode() {
        // Returns an empty business code.
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("联动支付付款查询", "LinkQueryPayImpl_0", "ebg-aqap-banks-cmb-dc");
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        String buscod = "";
        // Must match LinkPayImpl.pack: "pay" gives N02031 and anything else gives N02041.
        if (paymentInfo.getSubBizType().equalsIgnoreCase("pay"))
            buscod = "N02031";
        else
            buscod = "N02041";
        // The bank detail sequence id identifies the payment being queried.
        return CMB_DC_QueryPayPacker.packQueryPay(request.getPaymentInfos(), buscod,
                PaymentUtil.getBankDetailSeqId(paymentInfo));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The reply is parsed in batch form, and the same payment list is returned.
        CMB_DC_QueryPayParser.parseQueryBatchPay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

}
