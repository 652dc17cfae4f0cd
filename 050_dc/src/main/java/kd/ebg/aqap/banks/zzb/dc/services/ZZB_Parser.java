/*
 * Reads the shared parts of Zhengzhou Bank replies. parserCommonInfo turns the Head into a
 * BankResponse and fails when the Head or its ReturnCode is missing, leaving the check of the code
 * to the caller. isTimeOut tests that response against the configured timeout code.
 * setPaymentState maps a per-payment process-state code onto the platform's payment states.
 */
package kd.ebg.aqap.banks.zzb.dc.services;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 郑州银行应答报文公共部分
 */
public class ZZB_Parser {

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    /**
     * 解析公共报文头：Head 下的 ReturnCode（000000 成功，000001 超时，999999 平台错误）和 ReturnMsg
     */
    public static BankResponse parserCommonInfo(Element root) {
        // A null root gets the same missing-Head exception as a reply without a Head.
        Element head = root == null ? null : root.getChild("Head");
        if (head == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文中没有报文头Head",
                    "ZZB_Parser_0", PROJECT, new Object[0]));
        }
        // The code is trimmed, so an all-blank ReturnCode also counts as missing.
        String returnCode = head.getChildTextTrim("ReturnCode");
        if (StringUtils.isEmpty(returnCode)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文中没有返回码ReturnCode",
                    "ZZB_Parser_1", PROJECT, new Object[0]));
        }
        String returnMsg = head.getChildTextTrim("ReturnMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(returnCode);
        // A missing ReturnMsg becomes an empty message, so callers can format it without null
        // checks.
        response.setResponseMessage(returnMsg == null ? "" : returnMsg);
        return response;
    }

    /**
     * 是否为请求超时（结果未知）的返回码
     */
    public static boolean isTimeOut(BankResponse response) {
        // A null response is not treated as a timeout.
        return response != null && BankBusinessConfig.TIMEOUT_CODE.equals(response.getResponseCode());
    }

    /**
     * 按单笔处理状态设置付款状态：OK 成功，FL 失败，UC、BH 银行处理中，其他未确认
     */
    public static void setPaymentState(PaymentInfo paymentInfo, String processState, String bankStatus, String bankMsg) {
        // All codes compare case-insensitively; a null processState matches nothing and ends as
        // UNKNOWN.
        if ("OK".equalsIgnoreCase(processState)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "ZZB_Parser_2", PROJECT, new Object[0]), bankStatus, bankMsg);
        } else if ("FL".equalsIgnoreCase(processState)) {
            // The bank's message, when present, replaces the generic failure text.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    StringUtils.isEmpty(bankMsg) ? ResManager.loadKDString("交易失败", "ZZB_Parser_3", PROJECT, new Object[0]) : bankMsg,
                    bankStatus, bankMsg);
        } else if ("UC".equalsIgnoreCase(processState) || "BH".equalsIgnoreCase(processState)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "ZZB_Parser_4", PROJECT, new Object[0]), bankStatus, bankMsg);
        } else {
            // Unrecognised codes are left unconfirmed rather than marked failed, so the payment is
            // not settled either way.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "ZZB_Parser_5", PROJECT, new Object[0]), bankStatus, bankMsg);
        }
    }
}
