/*
 * Sends one transfer per request to the bank and maps the reply onto payment states. pack takes
 * the first PaymentInfo and writes the payer account, currency, amount, payee account, name, bank
 * code, bank name and a same-bank flag into a Body under a root built from the batch sequence id
 * and business code. parse copies the head's E2BjnlNo onto every payment as the bank reference,
 * then sets the state: error codes mark payments failed except YQLT0003, which stays submitted; on
 * success the Body State gives failed for 1 and submitted for any other value. defaultQueryClass
 * names CompanyPayQueryImpl as the query class for this payment type.
 */
package kd.ebg.aqap.banks.gzc.dc.service.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Packer;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CompanyPayImpl extends AbstractPayImpl implements IPay {

    /**
     * Used to log non-success response codes at info level before the payment state is set.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(CompanyPayImpl.class);

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        EBContext ebContext = EBContext.getContext();
        String encoding = ebContext.getCharsetName();
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        // Only element 0 is packed; getBatchSize returns 1, so one request carries one payment.
        PaymentInfo paymentInfo = paymentInfoList.get(0);

        Element root = GZC_DC_Packer.packPayRoot(paymentInfo.getBankBatchSeqID(), getBizCode());

        // 包体 Body
        Element body = JDomUtils.addChild(root, "Body");

        JDomUtils.addChild(body, "PyAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "PyAcctNm", paymentInfo.getAccName());
        JDomUtils.addChild(body, "ACCT_CCY_CD", paymentInfo.getCurrency());

        JDomUtils.addChild(body, "Amt", paymentInfo.getAmount().toString());

        JDomUtils.addChild(body, "TX_CNTPTY_ACCT_NUM", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "TXN_CNTPTY_NM", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "TXN_CNTPTY_INST_ID", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "TXN_CNTPTY_INST_NM", paymentInfo.getIncomeBankName());
        // IN_FLG is "0" when the payee is at the same bank and "1" otherwise.
        JDomUtils.addChild(body, "IN_FLG", paymentInfo.is2SameBank() ? "0" : "1");
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse response = GZC_DC_Parser.parseINFO(root);

        // The bank journal number is copied before the code check, so failed and pending payments
        // also carry it; if Head has no E2BjnlNo, null is set on each payment.
        Element head = root.getChild("Head");
        if (head != null) {
            String bankSequence = head.getChildTextTrim("E2BjnlNo");
            for (PaymentInfo paymentInfo : paymentInfos) {
                paymentInfo.setBankRefID(bankSequence);
            }
        }

        // The outer response code is checked first; the Body State is read only when the code is
        // 00000000.
        if (!"00000000".equalsIgnoreCase(response.getResponseCode())) {
            //处理中，请查询
            if ("YQLT0003".equalsIgnoreCase(response.getResponseCode())) {

                // This code is logged and kept SUBMITED rather than FAIL, so the outcome is left
                // to the payment query instead of being reported as failed.
                String errorMsg = String.format(ResManager.loadKDString("赣州银行响应码:%1$s;出错原因为:%2$s，归为银行处理中状态，等待查询付款调度"
                        , "CompanyPayImpl_11", "ebg-aqap-banks-gzc-dc", new Object[0]), response.getResponseCode(),
                        response.getResponseMessage());
                logger.info(errorMsg);
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "CompanyPayImpl_12", "ebg-aqap-banks-gzc-dc", new Object[0]),
                        "",
                        String.format(ResManager.loadKDString("银行返回非正常状态码%1$s", "CompanyPayImpl_13", "ebg-aqap-banks-gzc-dc", new Object[0]),
                                response.getResponseCode()));
            } else {
                // Every other error code marks all payments FAIL, with an empty bank state code
                // and the response code in the message.
                String errorMsg = String.format(ResManager.loadKDString("赣州银行响应码:%1$s;出错原因为:%2$s，置为失败状态", "CompanyPayImpl_14", "ebg-aqap-banks-gzc-dc", new Object[0]),
                        response.getResponseCode(),
                        response.getResponseMessage()
                );
                logger.info(errorMsg);
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "CompanyPayImpl_15", "ebg-aqap-banks-gzc-dc", new Object[0]),
                        "",
                        String.format(ResManager.loadKDString("银行返回非正常状态码%1$s", "CompanyPayImpl_13", "ebg-aqap-banks-gzc-dc", new Object[0]),
                                response.getResponseCode()));
            }
        } else {
            Element body = root.getChild("Body");
            // A missing State element yields null, which matches none of the codes below and falls
            // into the last branch.
            String state = body.getChildTextTrim("State");
            // State 0 is reported as processed by the bank but is still kept SUBMITED, not marked
            // as a completed payment here.
            if ("0".equalsIgnoreCase(state)) {
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "CompanyPayImpl_12", "ebg-aqap-banks-gzc-dc", new Object[0]),
                        state, ResManager.loadKDString("处理成功", "CompanyPayImpl_5", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else if ("2".equalsIgnoreCase(state)) {
                // State 2 means awaiting bank review and stays SUBMITED.
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "CompanyPayImpl_12", "ebg-aqap-banks-gzc-dc", new Object[0]),
                        state, ResManager.loadKDString("待银行审核", "CompanyPayImpl_6", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else if ("1".equalsIgnoreCase(state)) {
                // State 1 is the only inner state that marks the payments FAIL.
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "CompanyPayImpl_15", "ebg-aqap-banks-gzc-dc", new Object[0]),
                        state, ResManager.loadKDString("失败", "CompanyPayImpl_7", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else if ("3".equalsIgnoreCase(state)) {
                // State 3 means accepted by the bank and stays SUBMITED.
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "CompanyPayImpl_12", "ebg-aqap-banks-gzc-dc", new Object[0]),
                        state, ResManager.loadKDString("银行已受理", "CompanyPayImpl_8", "ebg-aqap-banks-gzc-dc", new Object[0]));
            } else {
                // Unknown inner states stay SUBMITED with an empty message, and the state code is
                // placed in the detail text.
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.SUBMITED, "", state, String.format(ResManager.loadKDString("银行返回非正常的内层状态码%1$s", "CompanyPayImpl_16", "ebg-aqap-banks-gzc-dc", new Object[0]), state)
                );
            }
        }

        // Returns the same PaymentInfo objects whose reference and state were set above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }


    @Override
    public int getBatchSize() {
        // One payment per bank request, matching pack's use of only the first element.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "null";
    }

    @Override
    public String getBizCode() {
        return "10000002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账交易", "CompanyPayImpl_10", "ebg-aqap-banks-gzc-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Because && binds tighter than ||, this matches any "pay" subtype, or a "pay_for_salary"
        // subtype for which UseConvertor.isSalary is false.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType())
                || "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType()) && !UseConvertor.isSalary(paymentInfo);
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Query class used to follow up payments that parse leaves in SUBMITED state.
        return CompanyPayQueryImpl.class;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Same XML content-type header as the detail query; the body itself is encoded with the
        // context charset in pack.
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
    }
}
