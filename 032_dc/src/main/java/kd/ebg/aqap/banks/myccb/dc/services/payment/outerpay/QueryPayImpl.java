/*
 * Looks up the outcome of one transfer with trade 200205. pack sends a new serial number of its
 * own plus the original package id and submit date. parse maps the reply to a payment state. A
 * failed query leaves the payment UNKNOWN. Otherwise the body's stat code decides between SUCCESS,
 * FAIL, SUBMITED and UNKNOWN, and stat and err_msg are passed on with the state.
 */
package kd.ebg.aqap.banks.myccb.dc.services.payment.outerpay;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbPacker;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbParser;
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
 * 转账交易状态查询（200205）：按付款时的请求流水号（付款包号）和提交日期查询
 * 处理状态 9 成功，6 失败，0/1/2/3/4 银行处理中，其他未确认
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final String PROJECT = "ebg-aqap-banks-myccb-dc";

    @Override
    public int getBatchSize() {
        // One payment per query, as in PayImpl, so only element 0 is read.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The head carries this query's own request sequence; the payment being checked is
        // identified by req_no in the body.
        String reqNo = RequestContextUtils.getRequestContext().getBankRequestSeq();
        Element ap = MyccbPacker.createCommonHead("200205", reqNo, "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "req_no", paymentInfo.getPackageId());// 原请求流水号
        // If no submit success time was recorded, the current date is sent, so that payment is
        // looked up under today's date.
        LocalDateTime submitTime = paymentInfo.getSubmitSuccessTime() == null ? LocalDateTime.now() : paymentInfo.getSubmitSuccessTime();
        JDomUtils.addChild(body, "tr_acdt", submitTime.format(DateTimeFormatter.ofPattern("yyyyMMdd")));// 原交易日期
        return MyccbPacker.createCommonMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element ap = MyccbParser.parseRoot(rspStr);
        BankResponse response = MyccbParser.parseBankResponse(ap.getChild("head"));
        if (!MyccbParser.SUCCESS.equals(response.getResponseCode())) {
            // 查询本身失败，付款保持未确认
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", PROJECT),
                    response.getResponseCode(), response.getResponseMessage());
            // Returns before reading the body, since stat means nothing when the query itself
            // failed.
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        Element body = ap.getChild("body");
        String stat = JDomUtils.getChildTextNullAsBlank(body, "stat");// 处理状态
        String errMsg = JDomUtils.getChildTextNullAsBlank(body, "err_msg");// 错误说明
        // Example: stat 9 gives SUCCESS, 6 gives FAIL and 2 gives SUBMITED, while an empty stat or
        // one such as 5 gives UNKNOWN.
        if ("9".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QueryPayImpl_1", PROJECT), stat, errMsg);
        } else if ("6".equals(stat)) {
            // On failure the bank's err_msg is also the state's description, so the description is
            // blank when the bank sends no message.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, errMsg, stat, errMsg);
        } else if ("0".equals(stat) || "1".equals(stat) || "2".equals(stat) || "3".equals(stat) || "4".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QueryPayImpl_2", PROJECT), stat, errMsg);
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", PROJECT), stat, errMsg);
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The same code pack writes into tr_code.
        return "200205";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询转账交易状态", "QueryPayImpl_3", PROJECT);
    }
}
