/*
 * Asks the bank for the status of a payment that CompanyPayImpl submitted and maps the answer to a
 * PaymentState. pack builds a transaction "200205" request whose head serial comes from the
 * request context. Its body identifies the original payment by package id and by the date it was
 * submitted successfully. parse unwraps and parses the reply the same way the pay step does. A
 * failed query leaves the payment UNKNOWN; a successful one maps the body's stat to SUCCESS, FAIL,
 * SUBMITED or UNKNOWN.
 */
package kd.ebg.aqap.banks.bcs.dc.service.payment.company;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bcs.dc.util.Common;
import kd.ebg.aqap.banks.bcs.dc.util.Packer;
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
 * 业务处理：对外支付-查询接口<br/>
 */
public class CompanyQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, matching the single-payment submission.
        return 1;
    }

    /**
     * 该业务的报文打包逻辑<br/>
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        String tr_code = "200205";
        // The head gets a fresh sequence from the request context, so each query has its own
        // serial while the body still names the original submission.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
        Element ap = Packer.createCommonHead(tr_code, req_no, "0");
        Element body = ap.getChild("body");

        JDomUtils.addChild(body, "cert_no", paymentInfo.getPackageId());// 证书编号
        // Sends the same package id that CompanyPayImpl put in its head, which links this query to
        // that payment.
        JDomUtils.addChild(body, "req_no", paymentInfo.getPackageId());// 请求流水号

        // Requires a submit-success time on the payment; the pattern yields an eight-digit year,
        // month and day string with no separators.
        String d = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "tr_acdt", d);// 交易日期
        JDomUtils.addChild(body, "cms_corp_no", "");

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        return Common.createCommonMsg(xmlMsg);
    }

    /**
     * 该业务的结果解析逻辑<br/>
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        String encoding = RequestContextUtils.getCharset();
        rspStr = Common.parseRecvMsg(rspStr);
        Element ap = JDomUtils.string2Root(rspStr, encoding);

        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);

        // A non-success head code means the query itself did not succeed, which says nothing about
        // the payment, so it stays UNKNOWN rather than FAIL.
        if (!"0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]),
                response.getResponseCode(), response.getResponseMessage());
        } else {
            // Only read when the head reports success; stat is taken from this body.
            Element body = ap.getChild("body");
            // If the stat element is missing, getChildTextTrim gives null, no equals check below
            // matches, and the payment falls to UNKNOWN.
            String stat = body.getChildTextTrim("stat");// 交易状态
            String cert_no = body.getChildTextTrim("cert_no");// 证书编号
            String req_no = body.getChildTextTrim("req_no");// 请求流水号
            String serial_no = body.getChildTextTrim("serial_no");// 银行流水号


            // 交易码 处理状态 0或1-等待处理；2-已检查；3-已复核；4-已提交；5-已驳回；6-处理失败；7-待重复交易；8-已超时；9-处理成功；A-发起人无权；B-复核人无权；Z-送其他系统处理。
            if ("9".equals(stat)) {
                // The stat code is recorded as the bank response code, with the same localized
                // text used as both the state message and the response message.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "CompanyQueryPayImpl_1", "ebg-aqap-banks-bcs-dc", new Object[0]),
                    stat, ResManager.loadKDString("交易成功", "CompanyQueryPayImpl_1", "ebg-aqap-banks-bcs-dc", new Object[0]));
            } else if ("6".equals(stat)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "CompanyQueryPayImpl_2", "ebg-aqap-banks-bcs-dc", new Object[0]), stat,
                    ResManager.loadKDString("交易失败", "CompanyQueryPayImpl_2", "ebg-aqap-banks-bcs-dc", new Object[0]));
            } else if ("3".equals(stat)) {
                // Only stat "3" counts as still in progress; the other pending codes listed above,
                // such as 0, 1, 2 and 4, and rejection 5 reach the final branch and become
                // UNKNOWN.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "CompanyQueryPayImpl_3", "ebg-aqap-banks-bcs-dc", new Object[0]), stat,
                    ResManager.loadKDString("银行处理中", "CompanyQueryPayImpl_3", "ebg-aqap-banks-bcs-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]), stat,
                    ResManager.loadKDString("交易结果未知", "CompanyQueryPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]));
            }
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * 该业务的开发人员，例如填写name或者email<br/>
     */
    @Override
    public String getDeveloper() {
        return "dev";
    }

    /**
     * 该业务的唯一码：例如0000111<br/>
     */
    @Override
    public String getBizCode() {
        // Must match the tr_code written into the head by pack.
        return "200205";
    }

    /**
     * 该业务的唯描述：例如单笔查询<br/>
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询转账交易流水状态", "CompanyQueryPayImpl_4", "ebg-aqap-banks-bcs-dc", new Object[0]);
    }
}
