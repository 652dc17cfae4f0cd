/*
 * Static helpers that let the pay and query classes build the same business reference and date
 * range. getAgentYurref uses isAgentYurrefByBatch to choose between the batch sequence and the
 * possibly prefixed detail sequence, and getSeqIdFromYurref removes that prefix again. getTrxseq
 * derives the eight-digit item number and may write back into the payment's bank serial. addDate
 * appends BGNDAT and ENDDAT to whatever element it is given.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.CmbMetaDataImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 招行付款的业务参考号（YURREF）与查询日期。
 * 单笔付款的业务参考号是银行明细流水号；付款带金蝶标识时（PaymentUtil.setKdFlagIDByBankDetailSeqID 已执行）
 * 前面加 "KD_"，交易明细据此认出银企发出的付款（见 CMB_DC_Parser.parseDetails），查询结果再用 getSeqIdFromYurref 去掉前缀。
 * 批量代发的业务参考号是银行批次流水号，金蝶标识写在用途中，参考号不加前缀。
 */
public final class PaymentUtil {

    /**
     * 金蝶标识前缀
     */
    public static final String KD_PREFIX = "KD_";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    private PaymentUtil() {
    }

    /**
     * 单笔付款的业务参考号：银行明细流水号，带金蝶标识时为 "KD_" 加明细流水号
     */
    public static String getBankDetailSeqId(PaymentInfo paymentInfo) {
        String seqId = paymentInfo.getBankDetailSeqID();
        // The prefix is added only when the flag is set, the sequence is non-null and it is not
        // already prefixed, so a second call never yields "KD_KD_". Example: "123" becomes
        // "KD_123", "KD_123" stays as it is, and null returns null.
        if (StringUtils.isNotEmpty(paymentInfo.getKdFlagID()) && seqId != null && !seqId.startsWith(KD_PREFIX)) {
            return KD_PREFIX + seqId;
        }
        return seqId;
    }

    /**
     * 批量付款的业务参考号：银行批次流水号
     */
    public static String getBankBatchSeqId(PaymentInfo paymentInfo) {
        return paymentInfo.getBankBatchSeqID();
    }

    /**
     * 代发代扣（AgentRequest、NTAGCAPY）批次的业务参考号，与 CMB_DC_QueryPayParser.parseQueryIndividualPay 查找结果所用的键相同：
     * 合并付款的工资代发、或启用 "代发退票后返回成功" 时用批次流水号，其余用第一笔的明细流水号（getBankDetailSeqId）。
     */
    public static String getAgentYurref(PaymentInfo firstPaymentInfo) {
        return isAgentYurrefByBatch(firstPaymentInfo) ? getBankBatchSeqId(firstPaymentInfo) : getBankDetailSeqId(firstPaymentInfo);
    }

    /**
     * 代发代扣批次的业务参考号是否为批次流水号，见 getAgentYurref
     */
    public static boolean isAgentYurrefByBatch(PaymentInfo firstPaymentInfo) {
        // Either a merged salary payment or the global fail-to-success config selects the batch
        // sequence; the config alone is enough, whatever the payment type.
        return ("pay_for_salary".equals(firstPaymentInfo.getSubBizType()) && firstPaymentInfo.is2Merge())
                || BankBusinessConfig.isAgentFailStatusToSuccess();
    }

    /**
     * 大批量代发（NTAGCAPY、NTAGCSAL）一笔的交易序号 TRXSEQ：8 位补零的银行流水号；银行流水号为空或不是数字时，
     * 先记为批内序号（index + 1），明细查询（NTAGDINF）按交易序号对应结果
     */
    public static String getTrxseq(PaymentInfo paymentInfo, int index) {
        // This changes the payment itself: an empty or non-numeric serial is replaced by index +
        // 1. Example: index 0 gives "1", which formats as "00000001"; a serial of "42" gives
        // "00000042". %08d sets only a minimum width, and the serial must fit in an int for
        // parseInt.
        if (StringUtils.isEmpty(paymentInfo.getBankSerialNo()) || !StringUtils.isNumeric(paymentInfo.getBankSerialNo())) {
            paymentInfo.setBankSerialNo(String.valueOf(index + 1));
        }
        return String.format("%08d", Integer.parseInt(paymentInfo.getBankSerialNo()));
    }

    /**
     * 由银行返回的业务参考号得到银行明细流水号，去掉 "KD_" 前缀；null 原样返回
     */
    public static String getSeqIdFromYurref(String yurref) {
        if (yurref != null && yurref.startsWith(KD_PREFIX)) {
            // Example: "KD_123" gives "123", while "123" is returned as it is.
            return yurref.substring(KD_PREFIX.length());
        }
        return yurref;
    }

    /**
     * 查询付款结果的日期区间 BGNDAT、ENDDAT：从付款提交（或请求）的日期到今天；预约付款的执行日在今天之后时到执行日。
     * 银行测试系统日期（登录参数 TESTDATE）有值时，起止日期都用它。
     */
    public static void addDate(Element element, PaymentInfo paymentInfo) {
        // When set, the trimmed test date is used for both ends, and the real dates are ignored.
        String testDate = RequestContextUtils.getBankParameterValue(CmbMetaDataImpl.TESTDATE);
        if (StringUtils.isNotEmpty(testDate)) {
            JDomUtils.addChild(element, "BGNDAT", testDate.trim());
            JDomUtils.addChild(element, "ENDDAT", testDate.trim());
            return;
        }
        LocalDate today = LocalDate.now();
        // Falls back from the submit time to the request time, and to today when both are null.
        LocalDateTime submitTime = paymentInfo.getSubmitSuccessTime() != null ? paymentInfo.getSubmitSuccessTime() : paymentInfo.getRequestTime();
        LocalDate begin = submitTime == null ? today : submitTime.toLocalDate();
        LocalDate end = today;
        LocalDateTime bookingTime = paymentInfo.getBookingTime();
        // Example: a payment submitted two days ago and booked five days ahead gives a range from
        // two days back to five days ahead.
        if (bookingTime != null && bookingTime.toLocalDate().isAfter(end)) {
            end = bookingTime.toLocalDate();
        }
        // A begin date later than the end date is pulled back to the end date, so the range is
        // never reversed.
        if (begin.isAfter(end)) {
            begin = end;
        }
        JDomUtils.addChild(element, "BGNDAT", begin.format(DATE));
        JDomUtils.addChild(element, "ENDDAT", end.format(DATE));
    }
}
