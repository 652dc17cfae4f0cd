/*
 * Builds the bank's "Payment" XML request for internal same-bank transfers (business code N02020)
 * and reads back the result. match picks capital-allocation payments whose payee is at the same
 * bank. pack writes one shared SDKPAYRQX header, using a business-mode number from the bank
 * parameters, and then one SDKPAYDTX detail per payment. parse passes the response to
 * CMB_DC_PayParser, which records the outcome on the request's own PaymentInfo objects; those
 * objects are then wrapped in the returned response.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.allocation;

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
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

/**
 * 资金划拨（同行内部转账），交易码：Payment，业务类型：N02020
 */
public class AllocationPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        // Uses the inherited doBiz flow; the pack, parse and configFactory overrides below supply
        // this bank's request format and connection settings to it.
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 30;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AllocationQueryPayImpl.class;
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
        return ResManager.loadKDString("内部转账;交易码是Payment,N02020:内部转帐", "AllocationPayImpl_0",
                "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both conditions must hold: the subtype is compared without regard to case, and the payee
        // must be at the same bank.
        return "pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2SameBank();
    }

    @Override
    public String pack(BankPayRequest request) {
        // If this parameter is missing or empty, pack throws before any XML is built, so nothing
        // is sent without a BUSMOD value.
        String busmod = EBContext.getContext().getParameter().getBankParameter("BUSMOD4Allocation");
        if (StrUtil.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("请维护资金划拨（内部转账）的'业务模式编号'", "AllocationPayImpl_1", "ebg-aqap-banks-cmb-dc", new Object[0]));
        }

        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only the first payment's area code is read, and it becomes DBTBBK on every detail in the
        // batch. An empty list fails here at get(0).
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String dbtbbk = paymentInfo.getAreaCode();
        String encoding = EBContext.getContext().getCharsetName();
        Element root = CMB_DC_Packer.packRoot("Payment");
        Element sdkpayrqx = JDomUtils.addChild(root, "SDKPAYRQX");
        JDomUtils.addChild(sdkpayrqx, "BUSCOD", "N02020");
        JDomUtils.addChild(sdkpayrqx, "BUSMOD", busmod);
        // Runs before the loop, so any change it makes to the payments is in place when the detail
        // elements read them.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos);
        }
        for (int i = 0; i < paymentInfos.size(); i++) {
            // Each detail is added directly under root as a sibling of SDKPAYRQX, not nested
            // inside it.
            Element sdkpaydtx = JDomUtils.addChild(root, "SDKPAYDTX");
            JDomUtils.addChild(sdkpaydtx, "YURREF",
                    kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil.getBankDetailSeqId(paymentInfos.get(i)));
            JDomUtils.addChild(sdkpaydtx, "DBTACC", paymentInfos.get(i).getAccNo());
            JDomUtils.addChild(sdkpaydtx, "DBTBBK", dbtbbk);
            JDomUtils.addChild(sdkpaydtx, "TRSAMT", paymentInfos.get(i).getAmount().toString());
            JDomUtils.addChild(sdkpaydtx, "CCYNBR", paymentInfos.get(i).getCurrency());
            // NUSAGE gets the explanation cut by substringChinese to 62 under the context charset,
            // while BUSNAR below gets the full text.
            JDomUtils.addChild(sdkpaydtx, "NUSAGE", StringUtils.substringChinese(paymentInfos.get(i).getExplanation(), encoding, 62));
            JDomUtils.addChild(sdkpaydtx, "BUSNAR", paymentInfos.get(i).getExplanation());
            JDomUtils.addChild(sdkpaydtx, "CRTACC", paymentInfos.get(i).getIncomeAccNo());
            JDomUtils.addChild(sdkpaydtx, "CRTNAM", paymentInfos.get(i).getIncomeAccName());
            JDomUtils.addChild(sdkpaydtx, "CRTBNK", paymentInfos.get(i).getIncomeBankName());
            JDomUtils.addChild(sdkpaydtx, "CRTPVC", paymentInfos.get(i).getIncomeProvince());
            JDomUtils.addChild(sdkpaydtx, "CRTBBK", paymentInfos.get(i).getIncomeAreaCode());
        }
        // The XML is serialized with the same charset that was used to truncate NUSAGE.
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // parsePay writes its results into the request's PaymentInfo list, so the response wraps
        // the same updated objects.
        CMB_DC_PayParser.parsePay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The base configuration is applied first, and the XML content type is then added on top
        // of it.
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
