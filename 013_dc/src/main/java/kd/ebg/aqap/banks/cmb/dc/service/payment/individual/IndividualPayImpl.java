package kd.ebg.aqap.banks.cmb.dc.service.payment.individual;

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
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 付款类 代发（工资除外）：交易码 AgentRequest，业务类型 N03020，一批多笔。
 * 交易代码名称（C_TRSTYP）取账号配置或摘要映射，没有时由付款用途转换（UseConvertor.convert2CMBUseCn）。
 */
public class IndividualPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    /**
     * 代发类交易打包笔数，见 BankBusinessConfig.getBatchNumber（默认 30）
     */
    @Override
    public int getBatchSize() {
        return BankBusinessConfig.getBatchNumber();
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return IndividualQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "AgentRequest";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发（工资除外）;交易码是AgentRequest,N03020", "IndividualPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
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
        String busmod = RequestContextUtils.getBankParameterValue("BUSMOD4Agent");
        // BUSMOD is required in the message, so packing stops when the bank parameter is blank.
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请维护代发业务（工资除外）的'业务模式编号'", "IndividualPayImpl_1",
                    "ebg-aqap-banks-cmb-dc", new Object[0]));
        }
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        PaymentInfo first = paymentInfos.get(0);
        String encoding = RequestContextUtils.getCharset();

        // The reference is the key the query parser looks the batch up by; with the KD flag on, a
        // detail-based reference carries the "KD_" prefix, so the flag is set before it is built.
        boolean byBatch = PaymentUtil.isAgentYurrefByBatch(first);
        if (BankBusinessConfig.isAddKDFlagToPay() && !byBatch) {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos);
        }
        String yurref = PaymentUtil.getAgentYurref(first);
        if (BankBusinessConfig.isAddKDFlagToPay() && byBatch) {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos);
        }

        BigDecimal total = new BigDecimal("0.00");
        Element root = CMB_DC_Packer.packRoot("AgentRequest");
        Element sdkatsrqx = JDomUtils.addChild(root, "SDKATSRQX");
        JDomUtils.addChild(sdkatsrqx, "BUSCOD", "N03020");
        JDomUtils.addChild(sdkatsrqx, "BUSMOD", busmod);
        JDomUtils.addChild(sdkatsrqx, "C_TRSTYP", getCTrstyp(first));// 交易代码名称
        JDomUtils.addChild(sdkatsrqx, "DBTACC", first.getAccNo());// 付款账号
        JDomUtils.addChild(sdkatsrqx, "BBKNBR", first.getAreaCode());// 付款账号地区码
        // 合计金额在明细累加后回填
        Element sum = JDomUtils.addChild(sdkatsrqx, "SUM", "");
        JDomUtils.addChild(sdkatsrqx, "TOTAL", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(sdkatsrqx, "CCYNBR", "10");// 人民币
        JDomUtils.addChild(sdkatsrqx, "YURREF", yurref);// 业务参考号
        JDomUtils.addChild(sdkatsrqx, "MEMO", StringUtils.substringChinese(explanation(first), encoding, 42));
        JDomUtils.addChild(sdkatsrqx, "GRTFLG", BankBusinessConfig.isPaymetByAuthorized() ? "Y" : "");

        for (PaymentInfo paymentInfo : paymentInfos) {
            total = total.add(paymentInfo.getAmount());
            Element sdkatdrqx = JDomUtils.addChild(root, "SDKATDRQX");
            JDomUtils.addChild(sdkatdrqx, "ACCNBR", paymentInfo.getIncomeAccNo());// 收款账号
            JDomUtils.addChild(sdkatdrqx, "CLTNAM", paymentInfo.getIncomeAccName());// 收款户名
            JDomUtils.addChild(sdkatdrqx, "TRSAMT", paymentInfo.getAmount().toString());// 金额
            JDomUtils.addChild(sdkatdrqx, "BNKFLG", paymentInfo.is2SameBank() ? "Y" : "N");// 同行标志
            JDomUtils.addChild(sdkatdrqx, "EACBNK", paymentInfo.getIncomeBankName());// 开户行
            JDomUtils.addChild(sdkatdrqx, "EACCTY", paymentInfo.getIncomeCity());// 地点
            JDomUtils.addChild(sdkatdrqx, "TRSDSP", explanation(paymentInfo));// 用途
        }
        sum.setText(total.toString());
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        CMB_DC_PayParser.parseIndividualPay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    /**
     * A trailing "|key" in the explanation selects a configured code name, as in
     * IndividualBatchPayImpl; without a configured name the payment use is converted.
     */
    private String getCTrstyp(PaymentInfo first) {
        String explanation = first.getExplanation();
        String explanationConfig = "";
        if (explanation != null && explanation.indexOf('|') != -1) {
            explanationConfig = explanation.substring(explanation.lastIndexOf('|') + 1);
        }
        String cTrstyp = BankBusinessConfig.getC_TRSTYP(first.getAccNo(), explanationConfig);
        if (StringUtils.isEmpty(cTrstyp)) {
            cTrstyp = UseConvertor.convert2CMBUseCn(first);
        }
        return cTrstyp;
    }

    /**
     * 用途：去掉结尾的 "|配置键"
     */
    private static String explanation(PaymentInfo paymentInfo) {
        String explanation = paymentInfo.getExplanation();
        if (explanation != null && explanation.indexOf('|') != -1) {
            return explanation.substring(0, explanation.lastIndexOf('|'));
        }
        return explanation;
    }
}
