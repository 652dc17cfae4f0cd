/*
 * Builds the N02031 direct-payment request, or N02041 when ConfigHelper marks the first paying
 * account as a direct group account, and reads the reply. doBiz in the base class calls pack to
 * produce one SDKPAYRQX header plus one SDKPAYDTX element per payment, and sends it with a
 * text/xml content type set in configFactory. The reply is passed, with the same payment list, to
 * CMB_DC_PayParser. match decides from the payment's sub-business type, payee kind and bank
 * settings, and CompanyQueryPayImpl later queries the results.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.company;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_PayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CompanyPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }


    /**
     * Declares one payment per request; pack still loops over the whole list.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "Payment";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("直接支付;交易码是Payment,N02031:直接支付", "CompanyPayImpl_0",
            "ebg-aqap-banks-cmb-dc", new Object[0]);
    }


    /**
     * Three cases are accepted. The first is a pay to an individual when the
     * direct-pay-for-individuals setting is on. The second is any pay to a non-individual. The
     * third is a capital-allocation payment to another bank, or to the same bank when
     * allocation-to-company-pay is on. Example: subtype pay, an individual payee and the setting
     * off falls through to the last test, which fails on the subtype and returns false.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        if (("pay".equalsIgnoreCase(paymentInfo.getSubBizType())) && paymentInfo.is2Individual()
                && BankBusinessConfig.isDividualToDirectPay()) {
            // 当收款人的账号类型为对私时，若配置中设置“收款人为个人时使用直接支付”则返回true
            return true;
        }
        if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType())
                && !paymentInfo.is2Individual()) {
            return true;
        }
        // && binds tighter than ||, so the inner test reads as (same bank and setting on) or (not
        // the same bank).
        return "pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())
                && (paymentInfo.is2SameBank() && BankBusinessConfig.isAllocationToCompanyPay()
                        || !paymentInfo.is2SameBank());
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        //付款账号的地区码作为DBTBBK
        String dbtbbk = paymentInfos.get(0).getAreaCode();

        EBContext context = EBContext.getContext();
        String encoding = context.getCharsetName();
        Element root = CMB_DC_Packer.packRoot("Payment");
        Element sdkpayrqx = JDomUtils.addChild(root, "SDKPAYRQX");
        // The first account decides the code for the whole request. CompanyQueryPayImpl repeats
        // the same test, so its query uses the matching code.
        String BUSCOD = ConfigHelper.instance().isDirectGroupPayAcnt(paymentInfos.get(0).getAccNo()) ? "N02041" : "N02031";
        JDomUtils.addChild(sdkpayrqx, "BUSCOD", BUSCOD);
        // BUSMOD is optional here and is sent only when the BUSMOD4DirectPay bank parameter has a
        // value, unlike the authorized flow, which throws when both of its mode fields are empty.
        String busmod = RequestContextUtils.getBankParameterValue("BUSMOD4DirectPay");
        if (StringUtils.isNotEmpty(busmod)) {
            JDomUtils.addChild(sdkpayrqx, "BUSMOD", busmod);
        }
        // Runs before the loop, so any flag it puts on the payments is in place when the rows are
        // written.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos);
        }
        for (int i = 0; i < paymentInfos.size(); i++) {
            Element sdkpaydtx = JDomUtils.addChild(root, "SDKPAYDTX");
            JDomUtils.addChild(sdkpaydtx, "YURREF", kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil
                    .getBankDetailSeqId(paymentInfos.get(i)));
            // Only a future booking time produces EPTDAT, in yyyyMMdd form; null or past times
            // leave the element out.
            if (null != paymentInfos.get(i).getBookingTime()
                    && paymentInfos.get(i).getBookingTime().isAfter(LocalDateTime.now())) {
                JDomUtils.addChild(sdkpaydtx, "EPTDAT", paymentInfos.get(i).getBookingTime().format(
                        DateTimeFormatter.ofPattern("yyyyMMdd")));
            }
            JDomUtils.addChild(sdkpaydtx, "DBTACC", paymentInfos.get(i).getAccNo());
            JDomUtils.addChild(sdkpaydtx, "DBTBBK", dbtbbk);
            JDomUtils.addChild(sdkpaydtx, "TRSAMT", paymentInfos.get(i).getAmount().toString());
            JDomUtils.addChild(sdkpaydtx, "CCYNBR", paymentInfos.get(i).getCurrency());
            // F for urgent, N otherwise.
            String stlchn = paymentInfos.get(i).getUrgent() ? "F" : "N";
            JDomUtils.addChild(sdkpaydtx, "STLCHN", stlchn);
            // NUSAGE holds the explanation cut to 62 by substringChinese in the context charset;
            // BUSNAR below keeps the full text.
            JDomUtils.addChild(sdkpaydtx, "NUSAGE", StringUtils.substringChinese(paymentInfos.get(i).getExplanation(),
                    encoding, 62));
            JDomUtils.addChild(sdkpaydtx, "BUSNAR", paymentInfos.get(i).getExplanation());//业务摘要
            JDomUtils.addChild(sdkpaydtx, "CRTACC", paymentInfos.get(i).getIncomeAccNo());

            JDomUtils.addChild(sdkpaydtx, "CRTNAM", paymentInfos.get(i).getIncomeAccName());
            if (!StringUtils.isEmpty(paymentInfos.get(0).getIncomeCnaps())) {
                JDomUtils.addChild(sdkpaydtx, "BRDNBR", paymentInfos.get(i).getIncomeCnaps());
            }
            JDomUtils.addChild(sdkpaydtx, "CRTBNK", paymentInfos.get(i).getIncomeBankName());
            JDomUtils.addChild(sdkpaydtx, "CRTPVC", paymentInfos.get(i).getIncomeProvince());
            JDomUtils.addChild(sdkpaydtx, "CRTCTY", paymentInfos.get(i).getIncomeCity());
            JDomUtils.addChild(sdkpaydtx, "NTFCH1", paymentInfos.get(i).getEmails());
            JDomUtils.addChild(sdkpaydtx, "NTFCH2", paymentInfos.get(i).getMobiles());
            // CRTSQN is always written, and always empty.
            JDomUtils.addChild(sdkpaydtx, "CRTSQN", "");
        }

        // Encoded with the same charset read at the top of pack.
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // The parser gets the request's own list and the response wraps that list, so results
        // recorded by parsePay reach the caller.
        CMB_DC_PayParser.parsePay(request.getPaymentInfos(), responseStr);

        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // text/xml is added after the base connection setup.
        factory.setHttpHeader("Content-Type", "text/xml");
    }

}
