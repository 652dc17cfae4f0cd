/*
 * Turns the bank's XML responses into platform response objects for four operations: today's
 * balance, transaction details, batch payment submission and payment status query. Each method
 * parses the text with the request context's charset and reads head/ErrorCode first. The balance
 * and detail parsers throw a service exception on any code other than 0000, while the two payment
 * parsers mark the request's payments UNKNOWN instead. Record data sits in body/Trans elements:
 * one for balance and status, one per record for details. The payment parsers keep no state of
 * their own and write their outcome onto the PaymentInfo list taken from the request.
 */
package kd.ebg.aqap.banks.cqb.dc.services;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.CollectionUtil;

import org.jdom.Element;

public class CQB_DC_Parser {
    /**
     * Reads one account's balance from body/Trans; if several Trans elements come back, only the
     * first counts, since getChild returns the first match.
     */
    public static EBBankBalanceResponse parseTodayBalance(String rspStr) {
        final Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        //根元素中获取head元素，返回状态码
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        //根据返回状态码判断是否成功，0000为成功
        if (!errorCode.equalsIgnoreCase("0000")) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "查询余额失败,银行返回错误码:%1$s错误信息:%2$s", "CQB_DC_Parser_8", "ebg-aqap-banks-cqb-dc"),
                    errorCode,
                    errorMsg));
        }
        BalanceInfo balanceinfo = new BalanceInfo();
        Element body = root.getChild("body");
        Element trans = body.getChild("Trans");
        String accountNo = trans.getChildTextTrim("AccountNo");  //账号
        String customNm = trans.getChildTextTrim("CustomNm");  //户名
        String Currency = trans.getChildTextTrim("Currency");  //货币代码
        String Amount = trans.getChildTextTrim("Amount");    //当前余额
        String UseableAmt = trans.getChildTextTrim("UseableAmt");  //可用金额
        BankAcnt bankacnt = new BankAcnt();
        bankacnt.setAccNo(accountNo);
        bankacnt.setAccName(customNm);
        balanceinfo.setBankAcnt(bankacnt);
        // Only code 01 is translated, to CNY; any other currency code is passed on unchanged.
        if (Currency.equalsIgnoreCase("01")) {
            Currency = "CNY";
        }
        balanceinfo.setBankCurrency(Currency);
        // The timestamp is the local time of parsing, not a value taken from the response.
        balanceinfo.setBalanceDateTime(LocalDateTime.now());
        // A missing Amount or UseableAmt gives null and makes the BigDecimal constructor throw;
        // non-numeric text throws NumberFormatException.
        balanceinfo.setCurrentBalance(new BigDecimal(Amount));
        balanceinfo.setAvailableBalance(new BigDecimal(UseableAmt));
        return new EBBankBalanceResponse(Lists.newArrayList(balanceinfo));
    }

    /**
     * Builds one DetailInfo per body/Trans record. Account number, name, bank name and currency
     * come from the request's account, not from the response, so every record is attributed to the
     * queried account.
     */
    public static EBBankDetailResponse parseDetail(BankDetailRequest bankDetailRequest, String rspStr) {
        final Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        //根元素中获取head元素，返回状态码
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        //根据返回状态码判断是否成功，0000为成功
        if (!errorCode.equalsIgnoreCase("0000")) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "查询明细失败,银行返回错误码:%1$s错误信息:%2$s", "CQB_DC_Parser_9", "ebg-aqap-banks-cqb-dc"),
                    errorCode,
                    errorMsg));
        }
        Element body = root.getChild("body");
        List<Element> trans = body.getChildren("Trans");
        // A body with no Trans elements yields an empty response rather than an error.
        if (CollectionUtil.isEmpty(trans)) {
            return new EBBankDetailResponse(Lists.newArrayList());
        }
        List<DetailInfo> list = new ArrayList<>(16);
        for (int i = 0; i < trans.size(); i++) {
            Element element = trans.get(i);
            String transDate = element.getChildTextTrim("TransDate");
            String transTime = element.getChildTextTrim("TransTime");
            String transMark = element.getChildTextTrim("TransMark");
            String voucherType = element.getChildTextTrim("VoucherType");
            String voucherNo = element.getChildTextTrim("VoucherNo");
            String transAmt = element.getChildTextTrim("TransAmt");
            String acctAmt = element.getChildTextTrim("AcctAmt");
            String oppAcct = element.getChildTextTrim("OppAcct");
            String oppName = element.getChildTextTrim("OppName");
            String summary = element.getChildTextTrim("Summary");
            String transSeqNo = element.getChildTextTrim("TransSeqNo");
            DetailInfo detailInfo = new DetailInfo();
            BankAcnt acnt = bankDetailRequest.getAcnt();
            detailInfo.setAccNo(acnt.getAccNo());
            detailInfo.setAccName(acnt.getAccName());
            detailInfo.setBankName(acnt.getBankName());
            detailInfo.setCurrency(acnt.getCurrency());
            // TransDate must be yyyyMMdd and TransTime HHmmss; the two are joined for the
            // timestamp, so a TransTime of 081500 gives 08:15:00 on that date. Any other shape
            // throws DateTimeParseException and aborts the whole response.
            detailInfo.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
            detailInfo.setTransTime(LocalDateTime.parse(transDate + transTime,
                    DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
            // The mark decides the side: + books TransAmt as credit and - as debit, and the other
            // side is set to 0.00. Any other mark, including a missing one, throws, and no records
            // are returned.
            if ("+".equalsIgnoreCase(transMark)) {
                detailInfo.setCreditAmount(new BigDecimal(transAmt));
                detailInfo.setDebitAmount(new BigDecimal("0.00"));
            } else if ("-".equalsIgnoreCase(transMark)) {
                detailInfo.setDebitAmount(new BigDecimal(transAmt));
                detailInfo.setCreditAmount(new BigDecimal("0.00"));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(
                        ResManager.loadKDString("银行返回的借贷标识：%1$s不符合预期", "CQB_DC_Parser_10",
                                "ebg-aqap-banks-cqb-dc"), transMark));
            }
            // AcctAmt is stored as the record's balance.
            detailInfo.setBalance(new BigDecimal(acctAmt));
            detailInfo.setOppAccNo(oppAcct);
            detailInfo.setOppAccName(oppName);
            detailInfo.setExplanation(summary);
            // The whole Trans element goes to the shared MatchRule instance, and the JSON it
            // returns is kept on the record.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(element);
            detailInfo.setJsonMap(jsonStr);
            // TransSeqNo becomes the bank's identifier for the record.
            detailInfo.setBankDetailNo(transSeqNo);
            list.add(detailInfo);
        }
        return new EBBankDetailResponse(list);
    }

    /**
     * Reads only the head. A 0000 code marks every payment in the request SUBMITED, using the same
     * success text for both message fields; SUCCESS is only set by parseQueryBatchPay.
     */
    public static EBBankPayResponse parseBatchPay(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        final Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        //根元素中获取head元素，返回状态码
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        //根据返回状态码判断是否成功，0000为成功
        if (errorCode.equalsIgnoreCase("0000")) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("付款提交成功", "CQB_DC_Parser_5", "ebg-aqap-banks-cqb-dc"), errorCode,
                    ResManager.loadKDString("付款提交成功", "CQB_DC_Parser_5", "ebg-aqap-banks-cqb-dc"));
        } else {
            // Any other code marks the payments UNKNOWN rather than FAIL, with the bank's code and
            // message and an empty first message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", errorCode,
                    errorMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Maps the bank's Tstatus to a PaymentState for every payment in the request. A non-0000 head
     * marks them UNKNOWN and returns before the body is read.
     */
    public static EBBankPayResponse parseQueryBatchPay(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        final Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        //根元素中获取head元素，返回状态码
        Element head = root.getChild("head");
        String errorCode = head.getChildTextTrim("ErrorCode");
        String errorMsg = head.getChildTextTrim("ErrorMsg");
        //根据返回状态码判断是否成功，0000为成功
        if (!errorCode.equalsIgnoreCase("0000")) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", errorCode,
                    errorMsg);
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = root.getChild("body");
        List<Element> trans = body.getChildren("Trans");
        // Only the first Trans element is read, and its status applies to every payment in the
        // request; a body with no Trans element makes get(0) throw.
        Element element = trans.get(0);
        String tstatus = element.getChildTextTrim("Tstatus");
        String failureRea = element.getChildTextTrim("FailureRea");

        // 1 becomes SUCCESS; 3, 5 and 7 stay SUBMITED as still processing; 2 and 4 become FAIL
        // with FailureRea as the reason; any other value, including a missing one, becomes
        // UNKNOWN.
        if ("1".equalsIgnoreCase(tstatus)) {
            //成功
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "CQB_DC_Parser_6", "ebg-aqap-banks-cqb-dc"),
                    tstatus, ResManager.loadKDString("交易成功", "CQB_DC_Parser_6",
                            "ebg-aqap-banks-cqb-dc"));
        } else if ("3".equalsIgnoreCase(tstatus) || "5".equalsIgnoreCase(tstatus) || "7".equalsIgnoreCase(tstatus)) {
            //处理中
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, failureRea, tstatus,
                    failureRea);
        } else if ("4".equalsIgnoreCase(tstatus) || "2".equalsIgnoreCase(tstatus)) {
            //	失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "CQB_DC_Parser_7", "ebg-aqap-banks-cqb-dc"),
                    tstatus, failureRea);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, failureRea, tstatus,
                    failureRea);
        }
        return new EBBankPayResponse(paymentInfos);
    }
}
