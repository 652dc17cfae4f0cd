/*
 * Builds the AgentRequest payment message shared by its subclasses. Each subclass passes the
 * business type and the name of the bank parameter holding BUSMOD, and may override the
 * missing-BUSMOD text, C_TRSTYP and the explanation used for MEMO and TRSDSP. pack checks BUSMOD
 * before building anything. It then settles the KD flag and the reference from the first payment,
 * writes one SDKATSRQX header and one SDKATDRQX per payment, and fills SUM last. parse hands the
 * reply to CMB_DC_PayParser.parseIndividualPay.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment;

import java.math.BigDecimal;
import java.util.List;

import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_PayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发类付款（交易码 AgentRequest）的公共部分：代发（工资除外，N03020）、单笔代发工资（N03010）报文相同，
 * 只差业务类型、业务模式编号的银行参数和交易代码名称、用途的取法；业务参考号按 PaymentUtil.getAgentYurref，与查询结果的匹配键一致。
 */
public abstract class CMBAgentRequestPayImpl extends AbstractPayImpl implements IPay {

    /**
     * Written unchanged as BUSCOD in every message this instance packs.
     */
    private final String buscod;

    /**
     * This holds the parameter's name, not its value; the value is read again on every pack.
     */
    private final String busmodParameter;

    /**
     * @param buscod          业务类型
     * @param busmodParameter 业务模式编号（BUSMOD）所在的银行参数
     */
    protected CMBAgentRequestPayImpl(String buscod, String busmodParameter) {
        this.buscod = buscod;
        this.busmodParameter = busmodParameter;
    }

    /**
     * 没有配置业务模式编号时的提示
     */
    protected abstract String busmodMissingText();

    /**
     * 交易代码名称（C_TRSTYP），默认为空
     */
    protected String cTrstyp(PaymentInfo first) {
        // The default writes an empty C_TRSTYP element.
        return "";
    }

    /**
     * 摘要（MEMO）和每笔用途（TRSDSP），默认为付款的说明
     */
    protected String explanation(PaymentInfo paymentInfo) {
        return paymentInfo.getExplanation();
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "AgentRequest";
    }

    /**
     * Never claims a payment by matching; PretreatmentImpl routes to this class by name.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        // Read per request, so a changed bank parameter takes effect on the next pack.
        String busmod = RequestContextUtils.getBankParameterValue(busmodParameter);
        // BUSMOD is required in the message, so packing stops when the bank parameter is blank.
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(busmodMissingText());
        }
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Every header field comes from this first payment only: payer account, area code,
        // C_TRSTYP, MEMO and the reference.
        PaymentInfo first = paymentInfos.get(0);
        // The same charset serves both the 42-unit MEMO cut and the final serialisation.
        String encoding = RequestContextUtils.getCharset();

        // The reference is the key the query parser looks the batch up by; with the KD flag on, a
        // detail-based reference carries the "KD_" prefix, so the flag is set before it is built.
        boolean byBatch = PaymentUtil.isAgentYurrefByBatch(first);
        // For a detail-based reference, the flag must exist before getAgentYurref runs, because
        // getBankDetailSeqId adds "KD_" only when the flag is non-empty. Example: detail sequence
        // 123 becomes "KD_123".
        if (BankBusinessConfig.isAddKDFlagToPay() && !byBatch) {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos);
        }
        String yurref = PaymentUtil.getAgentYurref(first);
        // A batch-based reference never gets a prefix, so setting the flag after building it
        // leaves YURREF unchanged.
        if (BankBusinessConfig.isAddKDFlagToPay() && byBatch) {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos);
        }

        // BigDecimal addition keeps the larger scale. Example: amounts 100.5 and 20 give "120.50".
        BigDecimal total = new BigDecimal("0.00");
        Element root = CMB_DC_Packer.packRoot("AgentRequest");
        Element sdkatsrqx = JDomUtils.addChild(root, "SDKATSRQX");
        JDomUtils.addChild(sdkatsrqx, "BUSCOD", buscod);
        JDomUtils.addChild(sdkatsrqx, "BUSMOD", busmod);
        JDomUtils.addChild(sdkatsrqx, "C_TRSTYP", cTrstyp(first));// 交易代码名称
        JDomUtils.addChild(sdkatsrqx, "DBTACC", first.getAccNo());// 付款账号
        JDomUtils.addChild(sdkatsrqx, "BBKNBR", first.getAreaCode());// 付款账号地区码
        // 合计金额在明细累加后回填
        Element sum = JDomUtils.addChild(sdkatsrqx, "SUM", "");
        // TOTAL is the count of payments in this request, not an amount.
        JDomUtils.addChild(sdkatsrqx, "TOTAL", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(sdkatsrqx, "CCYNBR", "10");// 人民币
        JDomUtils.addChild(sdkatsrqx, "YURREF", yurref);// 业务参考号
        JDomUtils.addChild(sdkatsrqx, "MEMO", StringUtils.substringChinese(explanation(first), encoding, 42));
        // With authorised payment off, the element is still written, with empty text.
        JDomUtils.addChild(sdkatsrqx, "GRTFLG", BankBusinessConfig.isPaymetByAuthorized() ? "Y" : "");

        for (PaymentInfo paymentInfo : paymentInfos) {
            total = total.add(paymentInfo.getAmount());
            Element sdkatdrqx = JDomUtils.addChild(root, "SDKATDRQX");
            JDomUtils.addChild(sdkatdrqx, "ACCNBR", paymentInfo.getIncomeAccNo());// 收款账号
            JDomUtils.addChild(sdkatdrqx, "CLTNAM", paymentInfo.getIncomeAccName());// 收款户名
            JDomUtils.addChild(sdkatdrqx, "TRSAMT", paymentInfo.getAmount().toString());// 金额
            // BNKFLG follows is2SameBank for each payment; the other-bank fields below are written
            // in either case.
            JDomUtils.addChild(sdkatdrqx, "BNKFLG", paymentInfo.is2SameBank() ? "Y" : "N");// 同行标志
            JDomUtils.addChild(sdkatdrqx, "EACBNK", paymentInfo.getIncomeBankName());// 开户行
            JDomUtils.addChild(sdkatdrqx, "EACCTY", paymentInfo.getIncomeCity());// 地点
            // Uses the same explanation override as MEMO, applied to each payment in turn.
            JDomUtils.addChild(sdkatdrqx, "TRSDSP", explanation(paymentInfo));// 用途
        }
        // SUM was added as an empty element earlier so it keeps its place among the header fields;
        // its text is known only after the loop.
        sum.setText(total.toString());
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        CMB_DC_PayParser.parseIndividualPay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
