/*
 * Builds and sends the bank's N02030 authorized-payment request and reads its reply. doBiz from
 * the abstract base drives the call. pack turns the request's payment list into an XML string with
 * one SDKPAYRQX header and one SDKPAYDTX element per payment, configFactory sets the XML content
 * type on the connection, and parse hands the reply to CMB_DC_PayParser together with the same
 * payment list. Whether this class is chosen depends only on a global business setting, and its
 * results are queried through AuthorizedQueryPayImpl.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.authorized;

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
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class AuthorizedPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * Declares a batch limit of 30; pack itself handles any list size, writing one SDKPAYDTX
     * element per payment.
     */
    @Override
    public int getBatchSize() {
        return 30;
    }

    /**
     * Payments sent here are checked later by AuthorizedQueryPayImpl, whose match compares each
     * payment's stored class name against this class.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AuthorizedQueryPayImpl.class;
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
        return ResManager.loadKDString("交易码是Payment,N02030:授权支付", "AuthorizedPayImpl_0",
            "ebg-aqap-banks-cmb-dc", new Object[0]);
    }


    /**
     * The payment itself is ignored: when authorized payment is switched on in the bank config,
     * every payment matches here.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return BankBusinessConfig.isPaymetByAuthorized();
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The first payment supplies the area code and the account used for the busmod and modals
        // lookup, so it sets these values for the whole batch. An empty list fails here with an
        // index error.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        //付款账号的地区码作为DBTBBK
        String dbtbbk = paymentInfo.getAreaCode();
        Element root = CMB_DC_Packer.packRoot("Payment");
        Element sdkpayrqx = JDomUtils.addChild(root, "SDKPAYRQX");
        JDomUtils.addChild(sdkpayrqx, "BUSCOD", "N02030");

        String accNo = paymentInfo.getAccNo();//根据付款账号取附加属性的业务模式
        // Both values come from the paying account's extra attributes. One may be blank but not
        // both, otherwise a service exception stops packing before anything is sent.
        String busmod = BankBusinessConfig.getN02030Busmod(accNo);
        String modals = BankBusinessConfig.getN02030Modals(accNo);
        if (StringUtils.isEmpty(busmod) && StringUtils.isEmpty(modals)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("招行的网银授权付款业务[交易码:N02030]" +
                    ",‘业务模式编号’和‘业务模式名称’不能同时为空" +
                    ".请到银企平台WEB界面的[账号管理]中配置账号的'附加属性'！", "AuthorizedPayImpl_1",
                    "ebg-aqap-banks-cmb-dc", new Object[0]));
        }

        JDomUtils.addChild(sdkpayrqx, "BUSMOD", busmod);
        JDomUtils.addChild(sdkpayrqx, "MODALS", modals);

        // Runs before the rows are written, so any flag it sets on the payment infos is already in
        // place when the loop reads them.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos);
        }

        for (int i = 0; i < paymentInfos.size(); i++) {
            Element sdkpaydtx = JDomUtils.addChild(root, "SDKPAYDTX");
            JDomUtils.addChild(sdkpaydtx, "YURREF", kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil
                    .getBankDetailSeqId(paymentInfos.get(i)));
            // EPTDAT, a yyyyMMdd date, is written only for a booking time later than now; a past
            // or null booking time leaves the element out.
            if (null != paymentInfos.get(i).getBookingTime()
                    && paymentInfos.get(i).getBookingTime().isAfter(LocalDateTime.now())) {
                JDomUtils.addChild(sdkpaydtx, "EPTDAT", paymentInfos.get(i).getBookingTime().format(
                        DateTimeFormatter.ofPattern("yyyyMMdd")));
            }
            JDomUtils.addChild(sdkpaydtx, "DBTACC", paymentInfos.get(i).getAccNo());
            // Every row repeats the first payment's area code, not the row's own.
            JDomUtils.addChild(sdkpaydtx, "DBTBBK", dbtbbk);
            JDomUtils.addChild(sdkpaydtx, "TRSAMT", paymentInfos.get(i).getAmount().toString());
            JDomUtils.addChild(sdkpaydtx, "CCYNBR", paymentInfos.get(i).getCurrency());
            // Urgent payments are marked F and all others N.
            String stlchn = paymentInfos.get(i).getUrgent() ? "F" : "N";
            JDomUtils.addChild(sdkpaydtx, "STLCHN", stlchn);
            // NUSAGE gets the explanation cut to 62 by substringChinese under the context charset,
            // while BUSNAR on the next line carries it uncut.
            JDomUtils.addChild(sdkpaydtx, "NUSAGE", StringUtils.substringChinese(paymentInfos.get(i).getExplanation(),
                    EBContext.getContext().getCharsetName(), 62));
            JDomUtils.addChild(sdkpaydtx, "BUSNAR", paymentInfos.get(i).getExplanation());//业务摘要
            JDomUtils.addChild(sdkpaydtx, "CRTACC", paymentInfos.get(i).getIncomeAccNo());

            JDomUtils.addChild(sdkpaydtx, "CRTNAM", paymentInfos.get(i).getIncomeAccName());
            // BRDNBR is omitted when the payee CNAPS code is empty.
            if (!StringUtils.isEmpty(paymentInfos.get(i).getIncomeCnaps())) {
                JDomUtils.addChild(sdkpaydtx, "BRDNBR", paymentInfos.get(i).getIncomeCnaps());
            }
            JDomUtils.addChild(sdkpaydtx, "CRTBNK", paymentInfos.get(i).getIncomeBankName());
            JDomUtils.addChild(sdkpaydtx, "CRTPVC", paymentInfos.get(i).getIncomeProvince());
            JDomUtils.addChild(sdkpaydtx, "CRTCTY", paymentInfos.get(i).getIncomeCity());
            JDomUtils.addChild(sdkpaydtx, "NTFCH1", paymentInfos.get(i).getEmails());
            JDomUtils.addChild(sdkpaydtx, "NTFCH2", paymentInfos.get(i).getMobiles());
            JDomUtils.addChild(sdkpaydtx, "CRTSQN", "");
        }

        // Encodes with the context charset, the same one passed to substringChinese above.
        return JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // parsePay receives the request's own list, and the response wraps that same list, so
        // whatever the parser records on those payments is what the caller gets back.
        CMB_DC_PayParser.parsePay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Adds the text/xml content type after the base setup has run.
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
