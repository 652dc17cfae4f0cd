/*
 * Asks the bank for the state of one earlier transfer. pack sends the original request number and
 * the original trade date, and parse maps the returned stat to a payment state. Both steps use
 * only the first payment in the request.
 */
package kd.ebg.aqap.banks.lzb.dc.services.payment.allocation;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Packer;
import kd.ebg.aqap.banks.lzb.dc.services.LZB_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 转账交易状态查询（200205）：按付款时的请求流水号查询对外支付、资金调拨的处理状态
 * stat：9 成功；6 失败；7 被拒绝；0~5、A 处理中；其余未知
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment is read; getBatchSize 1 keeps the list at one.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The query gets its own request number in the head; the payment's original number goes in
        // the body.
        Element ap = LZB_DC_Packer.createCommonHead(getBizCode(),
                RequestContextUtils.getRequestContext().getBankRequestSeq(), "0");
        Element body = ap.getChild("body");
        // Has to match the head req_no that LZBTransferPayImpl.pack sent, which used the same bank
        // detail sequence id.
        JDomUtils.addChild(body, "req_no", paymentInfo.getBankDetailSeqId()); // 原请求流水号
        // The date comes from the submit success time, else the request time, else getAccountDate,
        // which gives the test date or today.
        LocalDateTime submitTime = paymentInfo.getSubmitSuccessTime() != null ? paymentInfo.getSubmitSuccessTime()
                : paymentInfo.getRequestTime();
        JDomUtils.addChild(body, "tr_acdt", submitTime == null ? LZB_DC_Packer.getAccountDate()
                : submitTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"))); // 原交易日期
        return LZB_DC_Packer.createCommonMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element ap = LZB_DC_Parser.parseRoot(rspStr);
        BankResponse response = LZB_DC_Parser.parseBankResponse(ap);
        // A failed query reply leaves the payment UNKNOWN, not failed, because the error belongs
        // to the query rather than to the transfer.
        if (!LZB_DC_Parser.isSuccess(response)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", "ebg-aqap-banks-lzb-dc"),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        Element body = JDomUtils.getChildElementNotNull(ap, "body");
        // A missing stat becomes "" and falls through to the last, unknown branch.
        String stat = JDomUtils.getChildTextNullAsBlank(body, "stat").trim();
        String errMsg = JDomUtils.getChildTextNullAsBlank(body, "err_msg").trim();
        if ("9".equals(stat)) {
            // From here on, the bank's stat and err_msg are stored as the response code and
            // message, in place of the head's code.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-lzb-dc"), stat, errMsg);
        } else if ("6".equals(stat) || "7".equals(stat)) {
            // Both 6 and 7 are final failures.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QueryPayImpl_2", "ebg-aqap-banks-lzb-dc"), stat, errMsg);
        } else if ("0".equals(stat) || "1".equals(stat) || "2".equals(stat) || "3".equals(stat)
                || "4".equals(stat) || "5".equals(stat) || "A".equals(stat)) {
            // Codes still in processing leave the payment SUBMITED.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPayImpl_3", "ebg-aqap-banks-lzb-dc"), stat, errMsg);
        } else {
            // Any other value, e.g. "8" or a lowercase "a", is unknown, because the comparison is
            // exact.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", "ebg-aqap-banks-lzb-dc"), stat, errMsg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "200205";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账交易状态查询(200205)", "QueryPayImpl_4", "ebg-aqap-banks-lzb-dc");
    }
}
