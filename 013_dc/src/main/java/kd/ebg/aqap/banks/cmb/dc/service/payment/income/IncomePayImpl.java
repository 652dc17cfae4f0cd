/*
 * Builds the bank's AgentRequest XML for a batch direct debit under business code N03030, and
 * reads the bank's reply back into the payments. The batch header SDKATSRQX takes its account,
 * bank number, currency, reference and memo from the first payment, and each payment adds one
 * SDKATDRQX detail. The business mode must be set in the bank parameter BUSMOD4INCOME before pack
 * can run. Results are later looked up by IncomeQueryPayImpl, using the same YURREF that
 * PaymentUtil.getAgentYurref produces here.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.income;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_PayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class IncomePayImpl extends AbstractPayImpl implements IPay {


    @Override
    public int getBatchSize() {
        // Batch size reported to the framework; each payment in a batch becomes one SDKATDRQX
        // detail in pack.
        return 30;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // IncomeQueryPayImpl finds this batch again through the YURREF written in pack, or through
        // the bank's REQNUBR once it is known.
        return IncomeQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("直接代发代扣;交易码是AgentRequest,N03030", "IncomePayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量代扣业务", "IncomePayImpl_1", "ebg-aqap-banks-cmb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // A missing or empty BUSMOD4INCOME stops packing with a service exception before any XML
        // is built.
        String busmod = RequestContextUtils.getBankParameterValue("BUSMOD4INCOME");
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请维护批扣业务的'业务模式编号'", "IncomePayImpl_2", "ebg-aqap-banks-cmb-dc", new Object[0]));
        }

        // Starts at scale 2, and BigDecimal.add keeps the larger scale, so 0.00 + 12.5 + 3 gives
        // 15.50.
        BigDecimal totalAmt = new BigDecimal("0.00");

        Element root = CMB_DC_Packer.packRoot("AgentRequest");

        Element sdkatsrqx = JDomUtils.addChild(root, "SDKATSRQX");

        JDomUtils.addChild(sdkatsrqx, "BUSCOD", "N03030");
        JDomUtils.addChild(sdkatsrqx, "BUSMOD", busmod);
        JDomUtils.addChild(sdkatsrqx, "C_TRSTYP", ResManager.loadKDString("代扣其他", "IncomePayImpl_3", "ebg-aqap-banks-cmb-dc", new Object[0]));
        // Header values come only from the first payment, so the batch is expected to share them;
        // an empty payment list throws IndexOutOfBoundsException here.
        JDomUtils.addChild(sdkatsrqx, "DBTACC", paymentInfos.get(0).getAccNo()); //代扣账号
        JDomUtils.addChild(sdkatsrqx, "BBKNBR", paymentInfos.get(0).getAreaCode()); //银行联行号

        // The SUM element is added empty so it keeps its place in the header; its text is set
        // after the detail loop has added up the amounts.
        Element sum = JDomUtils.addChild(sdkatsrqx, "SUM", "");  //待更新

        JDomUtils.addChild(sdkatsrqx, "TOTAL", paymentInfos.size() + "");
        JDomUtils.addChild(sdkatsrqx, "CCYNBR", paymentInfos.get(0).getCurrency()); //交易币种
        // The query class rebuilds this reference from the first payment to match results to the
        // batch.
        JDomUtils.addChild(sdkatsrqx, "YURREF", PaymentUtil.getAgentYurref(paymentInfos.get(0)));  //业务参考号，查询结果按它对应批次

        // Only when the config switch is on are the payments stamped by the shared payment
        // utility, before the memo and detail rows are written.
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos);
        }

        // The first payment's explanation is cut to 42 using the request charset, the same charset
        // used to serialize the XML.
        JDomUtils.addChild(sdkatsrqx, "MEMO", StringUtils.substringChinese(paymentInfos.get(0).getExplanation(), RequestContextUtils.getCharset(), 42));

        // Set to Y only when payment by authorization is configured, otherwise left empty.
        JDomUtils.addChild(sdkatsrqx, "GRTFLG", BankBusinessConfig.isPaymetByAuthorized() ? "Y" : "");
        // Details go under root as siblings of SDKATSRQX, not inside it; each payment's amount is
        // both added to the total and written as its TRSAMT.
        for (int i = 0; i < paymentInfos.size(); i++) {
            totalAmt = totalAmt.add(paymentInfos.get(i).getAmount());
            Element sdkatdrqx = JDomUtils.addChild(root, "SDKATDRQX");
            JDomUtils.addChild(sdkatdrqx, "ACCNBR", paymentInfos.get(i).getIncomeAccNo()); //代发账号
            JDomUtils.addChild(sdkatdrqx, "CLTNAM", paymentInfos.get(i).getIncomeAccName());  //代发账户名称

            JDomUtils.addChild(sdkatdrqx, "TRSAMT", paymentInfos.get(i).getAmount().toString()); //交易金额
            JDomUtils.addChild(sdkatdrqx, "BNKFLG", paymentInfos.get(i).is2SameBank() ? "Y" : "N");//同行标志

            JDomUtils.addChild(sdkatdrqx, "EACBNK", paymentInfos.get(i).getIncomeBankName());//商户帐户银行名称
            JDomUtils.addChild(sdkatdrqx, "EACCTY", paymentInfos.get(i).getIncomeCity());//商户帐户省市
            JDomUtils.addChild(sdkatdrqx, "TRSDSP", "");//原因
        }
        // For example, two payments of 100.00 and 50.5 give SUM 150.50, and TOTAL already says 2.
        sum.setText(totalAmt.toString());/// 总金额

        // Serialized with the charset from the request context.
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The parser writes its results onto the same payment objects, which are then wrapped in
        // the response.
        CMB_DC_PayParser.parseIndividualPay(paymentInfos, responseStr);
        return new EBBankPayResponse(paymentInfos);
    }
}
