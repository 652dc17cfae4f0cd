/*
 * Builds one AgentRequest payroll request for up to 30 payments and reads the bank's reply into
 * them. pack writes a header with the payer's account, branch, mode and count, then one SDKATDRQX
 * detail for each payment. It adds up the amounts as it goes and fills the header total at the
 * end. parse uses CMB_DC_PayParser.parseIndividualPay, and status queries go to
 * SalaryQueryPayImpl.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_PayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.banks.cmb.dc.service.payment.UseConvertor;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 付款类 代发工资
 */
public class SalaryPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        // Passes straight to doBiz, which drives pack, sending and parse.
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        // Up to 30 payments share one AgentRequest.
        return 30;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The batch size is put into the localized text, so with 30 the %s becomes 30.
        return String.format(ResManager.loadKDString("AgentRequest,代发并笔数：%s", "SalaryPayImpl_3", "ebg-aqap-banks-cmb-dc"), getBatchSize());
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("直接代发代扣;交易码是AgentRequest,N03010", "SalaryPayImpl_1", "ebg-aqap-banks-cmb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both branches need a salary use and both config switches for salary-to-individual and
        // single pay turned off. "pay_for_salary" matches any payee, while plain "pay" matches
        // only payees who are individuals.
        return (
                ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) && !BankBusinessConfig.isSalary2Individual() && UseConvertor.isSalary(paymentInfo)
                        && !BankBusinessConfig.isSinglePay())
                        || (
                        "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && paymentInfo.is2Individual()

                                && UseConvertor.isSalary(paymentInfo) && !BankBusinessConfig.isSalary2Individual()
                                && !BankBusinessConfig.isSinglePay())
        );
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // A missing BUSMOD4Salary parameter throws a service exception before any XML is built.
        String busmod = EBContext.getContext().getParameter().getBankParameter("BUSMOD4Salary");
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请维护代发工资的'业务模式编号'", "SalaryPayImpl_2", "ebg-aqap-banks-cmb-dc"));
        }

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // The payer's branch and account come from the first payment only, so every payment in the
        // batch is treated as having the same payer.
        String dbtbbk = paymentInfos.get(0).getAreaCode();
        String dbtacc =paymentInfos.get(0).getAccNo();
        String encoding = EBContext.getContext().getCharsetName();
        // Starting at 0.00 gives the total at least two decimals: adding 100 and 20.5 gives
        // "120.50".
        BigDecimal b = new BigDecimal("0.00");
        Element root = CMB_DC_Packer.packRoot("AgentRequest");
        Element sdkatsrqx = JDomUtils.addChild(root, "SDKATSRQX");
        JDomUtils.addChild(sdkatsrqx, "BUSCOD", "N03010");
        JDomUtils.addChild(sdkatsrqx, "BUSMOD", busmod);

        JDomUtils.addChild(sdkatsrqx, "C_TRSTYP", "");
        JDomUtils.addChild(sdkatsrqx, "DBTACC", dbtacc);
        JDomUtils.addChild(sdkatsrqx, "BBKNBR", dbtbbk);
        // 合计金额在明细累加后回填
        Element sum = JDomUtils.addChild(sdkatsrqx, "SUM", "");
        // TOTAL is the number of payments in this request, not an amount.
        JDomUtils.addChild(sdkatsrqx, "TOTAL", paymentInfos.size()+"");
        // The currency is fixed at "10" and is not read from the payments.
        JDomUtils.addChild(sdkatsrqx, "CCYNBR", "10");
        // The batch's reference is the first payment's bank batch sequence id.
        JDomUtils.addChild(sdkatsrqx, "YURREF", PaymentUtil.getBankBatchSeqId(paymentInfos.get(0)));
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // Flags are set from the batch sequence id, which all payments in the batch share.
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos);
        }

        // MEMO is the first payment's explanation, cut to 42 units in the request charset.
        JDomUtils.addChild(sdkatsrqx, "MEMO",
                StringUtils.substringChinese(paymentInfos.get(0).getExplanation(), encoding, 42));
        // GRTFLG is "Y" only when authorized payment is switched on, and empty otherwise.
        JDomUtils.addChild(sdkatsrqx, "GRTFLG", BankBusinessConfig.isPaymetByAuthorized()?"Y":"");

        for (int i = 0; i < paymentInfos.size(); i++) {
            // Each amount is added as its detail is written, so the total covers exactly the
            // payments listed.
            b = b.add((paymentInfos.get(i).getAmount()));
            Element sdkatdrqx = JDomUtils.addChild(root, "SDKATDRQX");
            JDomUtils.addChild(sdkatdrqx, "ACCNBR", paymentInfos.get(i).getIncomeAccNo());
            JDomUtils.addChild(sdkatdrqx, "CLTNAM", paymentInfos.get(i).getIncomeAccName());
            JDomUtils.addChild(sdkatdrqx, "TRSAMT", paymentInfos.get(i).getAmount().toString());
            JDomUtils.addChild(sdkatdrqx, "BNKFLG", paymentInfos.get(i).getSameBank() ? "Y" : "N");

            JDomUtils.addChild(sdkatdrqx, "EACBNK", paymentInfos.get(i).getIncomeBankName());  // 开户行

            JDomUtils.addChild(sdkatdrqx, "EACCTY", paymentInfos.get(i).getIncomeCity());  // 地点

            JDomUtils.addChild(sdkatdrqx, "TRSDSP", paymentInfos.get(i).getExplanation());   // 用途
        }
        // Fills in the SUM element that was left empty in the header, now that every amount has
        // been added.
        sum.setText(b.toString());
        return JDomUtils.root2String(root, encoding);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // Parses the reply in the per-person payroll form and returns the same payment list.
        CMB_DC_PayParser.parseIndividualPay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

}
