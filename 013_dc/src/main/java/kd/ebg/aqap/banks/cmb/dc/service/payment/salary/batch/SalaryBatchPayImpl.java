/*
 * Packs a whole salary batch into one NTAGCSAL message and maps the immediate reply onto every
 * payment in it. pack fails early when BUSMOD4Salary is blank. It writes a single NTAGCAGCX1
 * record whose amounts are filled after the item loop, sets the KD flag around the reference in
 * the same order as CMBAgentRequestPayImpl, and numbers each NTAGCDTLY1 item through
 * PaymentUtil.getTrxseq. parse reads only INFO, so all payments get one shared state, and per-item
 * outcomes are left to the class returned by defaultQueryClass.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.salary.batch;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.banks.cmb.dc.service.payment.UseConvertor;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 大批量代发工资：经办接口 NTAGCSAL，报文记录与大批量代发其他（IndividualBatchPayImpl，NTAGCAPY）相同，
 * 业务模式取代发工资的业务模式（BUSMOD4Salary），交易类型默认代发工资 BYSA。每笔的交易序号 TRXSEQ 即银行流水号（批内序号），明细查询按它对应结果。
 */
public class SalaryBatchPayImpl extends AbstractPayImpl implements IPay {

    /**
     * 代发工资的交易类型
     */
    public static final String TRSTYP_SALARY = "BYSA";

    @Override
    public int getBatchSize() {
        // Up to 1000 payments go into one message, which is marked as both the first and the last
        // part with TTLNUM 1. TTLCNT therefore equals CURCNT, and TTLAMT equals CURAMT.
        return 1000;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryBatchQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "NTAGCSAL";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("大批量代发工资", "SalaryBatchPayImpl_0", "ebg-aqap-banks-cmb-dc", new Object[0]);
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
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Every header field comes from this payment: currency, area code, payer account,
        // transaction type, use and the booking time.
        PaymentInfo first = paymentInfos.get(0);
        String encoding = RequestContextUtils.getCharset();

        String busmod = RequestContextUtils.getBankParameterValue("BUSMOD4Salary");
        // The check runs before any XML is built, so a blank parameter produces no message at all.
        if (StringUtils.isEmpty(busmod)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("请维护代发工资的'业务模式编号'", "SalaryBatchPayImpl_1",
                    "ebg-aqap-banks-cmb-dc", new Object[0]));
        }

        Element root = CMB_DC_Packer.packRoot("NTAGCSAL");
        // 业务模式记录
        Element ntbusmody = JDomUtils.addChild(root, "NTBUSMODY");
        JDomUtils.addChild(ntbusmody, "BUSMOD", busmod);

        // One string serves both TTLCNT and CURCNT.
        String count = String.valueOf(paymentInfos.size());
        // 报文记录
        Element ntagcagcx1 = JDomUtils.addChild(root, "NTAGCAGCX1");
        JDomUtils.addChild(ntagcagcx1, "BEGTAG", "Y");// 起始报文标识
        JDomUtils.addChild(ntagcagcx1, "ENDTAG", "Y");// 结束报文标识
        Element ttlamt = JDomUtils.addChild(ntagcagcx1, "TTLAMT");// 总金额，明细累加后回填
        JDomUtils.addChild(ntagcagcx1, "TTLCNT", count);// 总笔数
        JDomUtils.addChild(ntagcagcx1, "TTLNUM", "1");// 批数
        Element curamt = JDomUtils.addChild(ntagcagcx1, "CURAMT");// 该批金额
        JDomUtils.addChild(ntagcagcx1, "CURCNT", count);// 该批笔数
        // The currency code is taken from the first payment as it is, not fixed as in the
        // AgentRequest message.
        JDomUtils.addChild(ntagcagcx1, "CCYNBR", first.getCurrency());// 币种
        JDomUtils.addChild(ntagcagcx1, "BBKNBR", first.getAreaCode());// 开户地编号
        JDomUtils.addChild(ntagcagcx1, "ACCNBR", first.getAccNo());// 付方账号
        JDomUtils.addChild(ntagcagcx1, "CCYMKT", "0");// 兑换标志

        // A trailing "|key" in the explanation selects a configured transaction type, as in
        // IndividualBatchPayImpl; without one the salary type is sent.
        String explanation = first.getExplanation() == null ? "" : first.getExplanation();
        // Example: "bonus|K1" gives the key "K1"; an explanation with no bar leaves the key empty.
        String explanationConfig = "";
        if (explanation.indexOf('|') != -1) {
            explanationConfig = explanation.substring(explanation.lastIndexOf('|') + 1);
        }
        String cTrstyp = BankBusinessConfig.getC_TRSTYP(first.getAccNo(), explanationConfig);
        // No configured code means BYSA is sent; a configured code is mapped through
        // UseConvertor.convert2CMBTRSTYP.
        String trstyp = StringUtils.isEmpty(cTrstyp) ? TRSTYP_SALARY : UseConvertor.convert2CMBTRSTYP(cTrstyp);
        JDomUtils.addChild(ntagcagcx1, "TRSTYP", trstyp);// 交易类型
        // The use is the explanation without its "|key", cut to 42 by StringUtils.substringChinese
        // with the request charset; a null explanation has already become "".
        JDomUtils.addChild(ntagcagcx1, "NUSAGE", StringUtils.substringChinese(stripConfig(explanation), encoding, 42));// 用途

        // 有效日期、有效时间：预约到以后的才上送
        LocalDateTime bookingTime = first.getBookingTime();
        LocalDateTime now = LocalDateTime.now();
        // The day and the instant are tested separately. A booking three hours from now on the
        // same day sends an empty EPTDAT but a set EPTTIM. A booking on a later day sends both,
        // and a null or past booking sends both empty.
        boolean laterDay = bookingTime != null && bookingTime.toLocalDate().isAfter(LocalDate.now());
        boolean laterTime = bookingTime != null && bookingTime.isAfter(now);
        JDomUtils.addChild(ntagcagcx1, "EPTDAT", laterDay ? bookingTime.format(DateTimeFormatter.ofPattern("yyyyMMdd")) : "");
        JDomUtils.addChild(ntagcagcx1, "EPTTIM", laterTime ? bookingTime.format(DateTimeFormatter.ofPattern("HHmmss")) : "");

        // The reference is the key the query parser looks the batch up by; a detail-based
        // reference carries the "KD_" prefix once the flag is set, so the flag is set first.
        boolean byBatch = PaymentUtil.isAgentYurrefByBatch(first);
        if (BankBusinessConfig.isAddKDFlagToPay() && !byBatch) {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfos);
        }
        JDomUtils.addChild(ntagcagcx1, "YURREF", PaymentUtil.getAgentYurref(first));// 业务参考号
        // A batch-based reference ignores the flag, so setting it after YURREF leaves the
        // reference without a prefix.
        if (BankBusinessConfig.isAddKDFlagToPay() && byBatch) {
            kd.ebg.aqap.business.payment.utils.PaymentUtil.setKdFlagIDByBankBatchSeqID(paymentInfos);
        }

        // This starts at scale 1, and addition keeps the larger scale. Example: amounts 100 and
        // 200 give "300.0", while 100.50 gives "100.50".
        BigDecimal total = BigDecimal.valueOf(0.0);
        for (int i = 0; i < paymentInfos.size(); i++) {
            PaymentInfo paymentInfo = paymentInfos.get(i);
            Element ntagcdtly1 = JDomUtils.addChild(root, "NTAGCDTLY1");
            // The index counts from 0 in list order. Example: the first payment with an empty
            // serial becomes "00000001", and its bank serial is set to "1".
            JDomUtils.addChild(ntagcdtly1, "TRXSEQ", PaymentUtil.getTrxseq(paymentInfo, i));// 交易序号
            JDomUtils.addChild(ntagcdtly1, "ACCNBR", paymentInfo.getIncomeAccNo());// 收方账号
            JDomUtils.addChild(ntagcdtly1, "ACCNAM", paymentInfo.getIncomeAccName());// 收方户名
            JDomUtils.addChild(ntagcdtly1, "TRSAMT", paymentInfo.getAmount().toString());// 金额
            JDomUtils.addChild(ntagcdtly1, "TRSDSP", stripConfig(paymentInfo.getExplanation()));// 注释
            JDomUtils.addChild(ntagcdtly1, "BNKFLG", paymentInfo.is2SameBank() ? "Y" : "N");// 系统内标志
            // The other-bank fields are written only for payments to another bank; AgentRequest
            // writes them for every payment.
            if (!paymentInfo.is2SameBank()) {
                JDomUtils.addChild(ntagcdtly1, "EACBNK", paymentInfo.getIncomeBankName());// 他行户口开户行
                JDomUtils.addChild(ntagcdtly1, "EACCTY", paymentInfo.getIncomeCity());// 他行户口开户地
            }
            total = total.add(paymentInfo.getAmount());
        }
        // Both amount elements were created empty, so the appended text is their only content.
        ttlamt.addContent(total.toString());
        curamt.addContent(total.toString());
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The reply is read with the same request charset that pack used.
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = CMB_DC_Parser.parseINFO(root);
        // As for the other batch interface: "0" accepted, -2 to -8 refused, anything else unknown
        // and left to the query.
        if ("0".equalsIgnoreCase(response.getResponseCode())) {
            // Every payment in the list receives the same state, code and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", response.getResponseCode(), response.getResponseMessage());
        } else if (isRetCodeMeanFail(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Only the exact strings "-2" to "-8" count as refusals. "-1", "-9" and null all fall through
     * to UNKNOWN.
     */
    private static boolean isRetCodeMeanFail(String retCode) {
        return "-2".equals(retCode) || "-3".equals(retCode) || "-4".equals(retCode) || "-5".equals(retCode)
                || "-6".equals(retCode) || "-7".equals(retCode) || "-8".equals(retCode);
    }

    /**
     * 去掉用途结尾的 "|配置键"；null 原样返回
     */
    private static String stripConfig(String explanation) {
        // Example: "pay|K1" gives "pay", and "a|b|c" gives "a|b".
        if (explanation != null && explanation.indexOf('|') != -1) {
            return explanation.substring(0, explanation.lastIndexOf('|'));
        }
        return explanation;
    }
}
