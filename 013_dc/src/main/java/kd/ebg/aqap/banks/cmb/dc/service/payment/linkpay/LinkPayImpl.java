/*
 * Builds the bank's XML request for a linked payment, one payment per request, and reads the
 * bank's reply back into the same payment list. match picks the payments this class handles. pack
 * then writes a header with the business code and mode, and one detail element for each payment,
 * using the request context's charset. parse hands the reply to CMB_DC_PayParser. Status checks
 * for these payments go to LinkQueryPayImpl, which must choose the same business code from the
 * sub-type.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.linkpay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_PayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.INativeLinkPayable;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFieldConstants;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * @Description 联动支付
 */
public class LinkPayImpl extends AbstractPayImpl implements IPay, INativeLinkPayable {

    @Override
    public int getBatchSize() {
        // One payment per request, so values read from the first payment in pack, such as the area
        // code and sub-type, apply to the whole request.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status queries for payments sent through this class are packed and parsed by
        // LinkQueryPayImpl.
        return LinkQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "qiang";
    }

    @Override
    public String getBizCode() {
        return "DCPAYMNT";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("联动支付", "LinkPayImpl_0", "ebg-aqap-banks-cmb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Each sub-type check calls equalsIgnoreCase on the constant, so a null sub-type matches
        // nothing. Payments of type "pay_for_linkpay" always match. Plain "pay" matches only when
        // the payee is an individual and direct pay for individuals is switched on in the bank
        // config.
        return ("pay_for_linkpay".equalsIgnoreCase(paymentInfo.getSubBizType())
                || ("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2Individual()
                && BankBusinessConfig.individualToDirectPay()));
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] array = request.getPaymentInfoAsArray();
        // The payer's branch code comes from the first payment and is written into every detail.
        String dbtbbk = array[0].getAreaCode();
        String encoding = RequestContextUtils.getCharset();
        Element root = CMB_DC_Packer.packRoot(getBizCode());

        Element sdkpayrqx = JDomUtils.addChild(root, "SDKPAYRQX");
        // Sub-type "pay" gives N02031 and any other gives N02041. LinkQueryPayImpl.pack repeats
        // this choice, so the two must be changed together.
        String buscod = "";
        if (array[0].getSubBizType().equalsIgnoreCase("pay"))
            buscod = "N02031";
        else
            buscod = "N02041";
        JDomUtils.addChild(sdkpayrqx, "BUSCOD", buscod);
        // The business mode comes from the bank parameter BUSMOD4DirectPay.
        JDomUtils.addChild(sdkpayrqx, "BUSMOD", RequestContextUtils.getBankParameterValue("BUSMOD4DirectPay"));
        // 支付是借 收款是贷
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // Called before the loop, so the flag is set on the payments before their details are
            // written.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(array);
        }
        for (int i = 0; i < array.length; i++) {
            Element dcopdpayx = JDomUtils.addChild(root, "DCOPDPAYX");
            // Uses this bank's own PaymentUtil, which is why the package is written in full: the
            // imported PaymentUtil is a different class.
            JDomUtils.addChild(dcopdpayx, "YURREF",
                    kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil.getBankDetailSeqId(array[i]));
            JDomUtils.addChild(dcopdpayx, "DBTACC", array[i].getAccNo());
            JDomUtils.addChild(dcopdpayx, "DBTBBK", dbtbbk);
            JDomUtils.addChild(dcopdpayx, "TRSAMT", array[i].getAmount().toString());
            JDomUtils.addChild(dcopdpayx, "CCYNBR", array[i].getCurrency());
            // Urgent payments use settlement channel "F" and all others use "N".
            String stlchn = array[i].is2Urgent() ? "F" : "N";

            JDomUtils.addChild(dcopdpayx, "STLCHN", stlchn);
            // NUSAGE is cut to 62 units in the request charset by substringChinese, while BUSNAR
            // below carries the full explanation.
            JDomUtils.addChild(dcopdpayx, "NUSAGE",
                    StringUtils.substringChinese(array[i].getExplanation(), encoding, 62));
            JDomUtils.addChild(dcopdpayx, "BUSNAR", array[i].getExplanation());
            JDomUtils.addChild(dcopdpayx, "CRTACC", array[i].getIncomeAccNo());
            JDomUtils.addChild(dcopdpayx, "CRTNAM", array[i].getIncomeAccName());

            // BRDNBR is written only when a CNAPS code is present, so an empty code leaves the
            // element out.
            if (!StringUtils.isEmpty(array[i].getIncomeCnaps()))
                JDomUtils.addChild(dcopdpayx, "BRDNBR", array[i].getIncomeCnaps());
            JDomUtils.addChild(dcopdpayx, "BNKFLG", array[i].is2SameBank() ? "Y" : "N");
            JDomUtils.addChild(dcopdpayx, "CRTBNK", array[i].getIncomeBankName());
            JDomUtils.addChild(dcopdpayx, "CTYCOD", array[i].getIncomeAreaCode());
            JDomUtils.addChild(dcopdpayx, "CRTADR", array[i].getIncomeBankAddress());
            // CRTFLG is always "Y".
            JDomUtils.addChild(dcopdpayx, "CRTFLG", "Y");
            JDomUtils.addChild(dcopdpayx, "NTFCH1", array[i].getEmails());
            JDomUtils.addChild(dcopdpayx, "NTFCH2", array[i].getMobiles());
            JDomUtils.addChild(dcopdpayx, "CRTSQN", ""); // cnaps凭证序列号，可空
            // With one payment per request, the detail sequence id is also stored as the batch
            // sequence id.
            PaymentInfoSysFiled.set(array[i], PaymentInfoSysFieldConstants.BANK_BATCH_SEQ_ID, array[i].getBankDetailSeqId());
        }
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The reply is parsed against the request's payment list, and that same list is returned
        // in the response.
        CMB_DC_PayParser.parsePay(request.getPaymentInfos(), responseStr);

        return new EBBankPayResponse(request.getPaymentInfos());
    }
    
}
