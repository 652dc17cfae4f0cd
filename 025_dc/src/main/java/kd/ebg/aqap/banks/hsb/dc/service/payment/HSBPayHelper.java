/*
 * Shared code for single transfers and their status query. packSinglePay puts the payment's bank
 * detail sequence id in head req_no. parseSubmit marks the payment submitted or unknown from the
 * acceptance reply. packQuery later sends that same id with the submit date in a 200205 query.
 * parseQuery and setStateByStat map the bank's serial status code to a PaymentState, and
 * QueryPayParser reuses setStateByStat for salary batch rows.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment;

import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DCSeqState;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 徽商银行单笔付款（对外支付、资金划拨）共用的组装与解析：付款受理应答、200205 状态查询
 */
public class HSBPayHelper {

    /** 转账交易状态查询交易码 */
    public static final String QUERY_TR_CODE = "200205";

    /** 处理中的流水状态：等待复核、审批、落地处理、提交，已提交等待响应，银行审批、预约、落地与审批处理中 */
    private static final List<String> PROCESSING_STATS = Arrays.asList("0", "2", "3", "4", "5", "A", "C", "D", "E");

    /**
     * 单笔付款报文：报文头请求流水号为银行明细流水号，查询时以它找到这笔付款
     */
    public static Element packSinglePay(String trCode, List<PaymentInfo> paymentInfos) {
        // More than one payment is refused because this message carries a single transfer.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("单笔付款不支持批量",
                    "HSBPayHelper_0", "ebg-aqap-banks-hsb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // req_no is the payment's bank detail sequence id, not the context request sequence.
        // packQuery sends the same id, so the two must stay equal for the status query to find
        // this transfer.
        Element ap = HSB_DC_Packer.createCommonHead(trCode, paymentInfo.getBankDetailSeqId(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName()); // 付款户名
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo()); // 收款账号
        // Both currency elements carry the payment currency.
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency()); // 收款币种
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName()); // 收款户名
        // The amount is truncated, not rounded, to 2 decimals: 100.129 is sent as 100.12, and 1E+2
        // is sent as 100.00 because toPlainString avoids exponent notation.
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toPlainString()); // 金额
        JDomUtils.addChild(body, "postscript", nullAsBlank(paymentInfo.getExplanation())); // 附言
        return ap;
    }

    /**
     * 付款受理应答：受理成功为已提交，其余为结果未知，留待查询确定
     */
    public static void parseSubmit(List<PaymentInfo> paymentInfos, String rspStr) {
        Element ap = HSB_DC_Packer.parseRoot(rspStr);
        BankResponse response = HSB_DC_Parser.parseResponeCode(ap);
        if (!HSB_DC_Parser.isFailed(response.getResponseCode())) {
            // The same state, code and message are applied to every payment in the list.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "HSBPayHelper_1", "ebg-aqap-banks-hsb-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "HSBPayHelper_2", "ebg-aqap-banks-hsb-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }
    }

    /**
     * 200205 查询报文：按原请求流水号和原交易日期查询
     */
    public static String packQuery(PaymentInfo paymentInfo) {
        Element ap = HSB_DC_Packer.createCommonHead(QUERY_TR_CODE,
                RequestContextUtils.getRequestContext().getBankRequestSeq(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "req_no", paymentInfo.getBankDetailSeqId()); // 原请求流水号
        // The original date is the submit success time, else the request time, else today. E.g. a
        // payment requested just before midnight but accepted after it is queried with the
        // acceptance date.
        LocalDateTime submitTime = paymentInfo.getSubmitSuccessTime() != null ? paymentInfo.getSubmitSuccessTime()
                : paymentInfo.getRequestTime();
        JDomUtils.addChild(body, "tr_acdt", (submitTime == null ? LocalDateTime.now() : submitTime)
                .format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 原交易日期
        return HSB_DC_Packer.createMsg(ap);
    }

    /**
     * 200205 查询应答：按 body/stat 设置状态
     */
    public static void parseQuery(PaymentInfo paymentInfo, String rspStr) {
        Element ap = HSB_DC_Packer.parseRoot(rspStr);
        BankResponse response = HSB_DC_Parser.parseResponeCode(ap);
        if (HSB_DC_Parser.isFailed(response.getResponseCode())) {
            // A failed query reply is never read as a failed transfer; the payment is left
            // UNKNOWN.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "HSBPayHelper_2", "ebg-aqap-banks-hsb-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
            return;
        }
        Element body = JDomUtils.getChildElementNotNull(ap, "body");
        // A missing stat becomes empty, which setStateByStat maps to UNKNOWN.
        String stat = JDomUtils.getChildTextNullAsBlank(body, "stat").trim();
        String errMsg = JDomUtils.getChildTextNullAsBlank(body, "err_msg").trim();
        setStateByStat(paymentInfo, stat, errMsg);
    }

    /**
     * 按流水状态设置付款状态：9 成功；1 作废、6 失败、7 撤消为失败；8 待查询、B 交易异常为未知；其余为处理中
     */
    public static void setStateByStat(PaymentInfo paymentInfo, String stat, String errMsg) {
        // stateMsg is the description looked up for the code; a non-empty err_msg from the bank
        // replaces it as the bank message.
        String stateMsg = HSB_DCSeqState.getByStateID(stat);
        String bankMsg = errMsg == null || errMsg.isEmpty() ? stateMsg : errMsg;
        PaymentState state;
        // Terminal codes are checked first, then the unknown group including empty, then the
        // processing list. A code in none of them, e.g. "F", also ends as UNKNOWN.
        if ("9".equals(stat)) {
            state = PaymentState.SUCCESS;
        } else if ("1".equals(stat) || "6".equals(stat) || "7".equals(stat)) {
            state = PaymentState.FAIL;
        } else if ("8".equals(stat) || "B".equals(stat) || stat == null || stat.isEmpty()) {
            state = PaymentState.UNKNOWN;
        } else if (PROCESSING_STATS.contains(stat)) {
            state = PaymentState.SUBMITED;
        } else {
            state = PaymentState.UNKNOWN;
        }
        // The raw stat is recorded as the response code.
        EBGBusinessUtils.setPaymentState(paymentInfo, state, stateMsg, stat, bankMsg);
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }
}
