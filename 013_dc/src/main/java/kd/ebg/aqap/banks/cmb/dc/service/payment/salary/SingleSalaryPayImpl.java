package kd.ebg.aqap.banks.cmb.dc.service.payment.salary;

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
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 付款类 单笔代发工资：与 SalaryPayImpl 同一报文（AgentRequest，N03010），每批一笔；
 * 业务参考号按 PaymentUtil.getAgentYurref，与查询结果的匹配键一致。
 */
public class SingleSalaryPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest request) {
        return doBiz(request);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SingleSalaryQueryPayImpl.class;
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
        return ResManager.loadKDString("单笔代发工资;交易码是AgentRequest,N03010", "SingleSalaryPayImpl_0", "ebg-aqap-banks-cmb-dc");
    }

    /**
     * Never claims a payment by matching; PretreatmentImpl routes to this class by name.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        String busmod = EBContext.getContext().getParameter().getBankParameter("BUSMOD4Salary");
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请维护代发工资的'业务模式编号'", "SingleSalaryPayImpl_1", "ebg-aqap-banks-cmb-dc"));
        }
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo first = paymentInfos.get(0);
        String encoding = EBContext.getContext().getCharsetName();

        // A detail-based reference carries the "KD_" prefix once the flag is set, so the flag is
        // set before the reference is built; a batch-based reference has no prefix.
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
        JDomUtils.addChild(sdkatsrqx, "BUSCOD", "N03010");
        JDomUtils.addChild(sdkatsrqx, "BUSMOD", busmod);
        JDomUtils.addChild(sdkatsrqx, "C_TRSTYP", "");
        JDomUtils.addChild(sdkatsrqx, "DBTACC", first.getAccNo());
        JDomUtils.addChild(sdkatsrqx, "BBKNBR", first.getAreaCode());
        // 合计金额在明细累加后回填
        Element sum = JDomUtils.addChild(sdkatsrqx, "SUM", "");
        JDomUtils.addChild(sdkatsrqx, "TOTAL", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(sdkatsrqx, "CCYNBR", "10");
        JDomUtils.addChild(sdkatsrqx, "YURREF", yurref);
        JDomUtils.addChild(sdkatsrqx, "MEMO", StringUtils.substringChinese(first.getExplanation(), encoding, 42));
        JDomUtils.addChild(sdkatsrqx, "GRTFLG", BankBusinessConfig.isPaymetByAuthorized() ? "Y" : "");

        for (PaymentInfo paymentInfo : paymentInfos) {
            total = total.add(paymentInfo.getAmount());
            Element sdkatdrqx = JDomUtils.addChild(root, "SDKATDRQX");
            JDomUtils.addChild(sdkatdrqx, "ACCNBR", paymentInfo.getIncomeAccNo());
            JDomUtils.addChild(sdkatdrqx, "CLTNAM", paymentInfo.getIncomeAccName());
            JDomUtils.addChild(sdkatdrqx, "TRSAMT", paymentInfo.getAmount().toString());
            JDomUtils.addChild(sdkatdrqx, "BNKFLG", paymentInfo.is2SameBank() ? "Y" : "N");
            JDomUtils.addChild(sdkatdrqx, "EACBNK", paymentInfo.getIncomeBankName());  // 开户行
            JDomUtils.addChild(sdkatdrqx, "EACCTY", paymentInfo.getIncomeCity());  // 地点
            JDomUtils.addChild(sdkatdrqx, "TRSDSP", paymentInfo.getExplanation());   // 用途
        }
        sum.setText(total.toString());
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        CMB_DC_PayParser.parseIndividualPay(request.getPaymentInfos(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
