/*
 * Sends a single outbound payment to the bank as an XML request and reads the bank's immediate
 * reply. pack takes the one PaymentInfo in the request and builds a common head through Packer,
 * keyed by the payment's package id. It adds payer, payee, amount and routing flags to the body,
 * serializes the XML in the request charset and wraps it with Common.createCommonMsg. parse
 * unwraps the reply with Common.parseRecvMsg and reads the head's response code. It marks the
 * payment SUBMITED on "0_0000" and UNKNOWN on any other code, leaving the final outcome to
 * CompanyQueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.bcs.dc.service.payment.company;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bcs.dc.util.Common;
import kd.ebg.aqap.banks.bcs.dc.util.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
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
 * 业务处理：对外支付<br/>
 */
public class CompanyPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, which is why pack and parse only ever read index 0 of the
        // payment list.
        return 1;
    }

    /**
     * 业务对应的查询类，负责本业务的查询验证逻辑<br/>
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    /**
     * 该业务的报文打包逻辑<br/>
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Reading only the first element relies on getBatchSize returning 1.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // Must stay equal to the value returned by getBizCode.
        String tr_code = "300001";
        // The package id becomes the request serial in the head; CompanyQueryPayImpl later sends
        // the same package id as req_no so the bank can find this submission.
        Element ap = Packer.createCommonHead(tr_code, paymentInfo.getPackageId(), "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());// 币种
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());// 户名
        JDomUtils.addChild(body, "as_flag", "");// 转账类型
        JDomUtils.addChild(body, "as_acno", "");// 资产账号
        JDomUtils.addChild(body, "as_acname", "");// 资产户名
        JDomUtils.addChild(body, "pay_accaddr", "");// 付款地址
        JDomUtils.addChild(body, "cert_type", "");// 证件类型
        JDomUtils.addChild(body, "cert_no", paymentInfo.getPackageId());// 证件号码
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());// 收款账号
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());// 收款币种
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());// 收款户名
        JDomUtils.addChild(body, "rcv_accaddr", "");// 收款地址
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());// 收款行行号
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());// 收款行名称
        // Truncates rather than rounds to two decimals, so 12.349 is sent as "12.34";
        // toPlainString keeps the text free of exponent notation.
        String amount = paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
        JDomUtils.addChild(body, "amt", amount);
        // The three flags do not share one mapping: same bank and same city give "0", while urgent
        // gives "1".
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");// 收款行标志 0：同行 1;他行
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0");// 紧急标志
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1");// 城市标志
        JDomUtils.addChild(body, "bank_kind", "");// 收款账户和收款人证件匹配标志
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());// 付款用途
        JDomUtils.addChild(body, "postscript", "");// 附言
        JDomUtils.addChild(body, "booking_flag", "");// 是否预约
        JDomUtils.addChild(body, "booking_date", "");// 预约日期
        JDomUtils.addChild(body, "booking_time", "");// 预约时点
        JDomUtils.addChild(body, "saverecvinfo_flag", "");// 是否保存收款信息
        JDomUtils.addChild(body, "mobiles", paymentInfo.getMobiles());// 手机号码

        // The same request-context charset is used to serialize here and to parse the reply in
        // parse.
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        // The returned string, not the bare XML, is what goes to the bank.
        return Common.createCommonMsg(xmlMsg);
    }

    /**
     * 该业务的结果解析逻辑<br/>
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);

        String encoding = RequestContextUtils.getCharset();
        // The reply must pass through Common.parseRecvMsg before JDOM can parse it as XML.
        rspStr = Common.parseRecvMsg(rspStr);
        Element ap = JDomUtils.string2Root(rspStr, encoding);

        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);

        // Any code other than "0_0000", rejections included, yields UNKNOWN rather than FAIL, so
        // only the query step can settle the payment as failed.
        if ("0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                ResManager.loadKDString("银行处理中", "CompanyPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]),
                response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                ResManager.loadKDString("交易结果未知", "CompanyPayImpl_1", "ebg-aqap-banks-bcs-dc", new Object[0]),
                response.getResponseCode(), response.getResponseMessage());
        }
        // The response wraps the same list whose entry was just updated in place.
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
        return "300001";
    }

    /**
     * 该业务的唯描述：例如单笔查询<br/>
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付", "CompanyPayImpl_2", "ebg-aqap-banks-bcs-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Calling equalsIgnoreCase on the literal means a null sub-type gives false instead of an
        // exception.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
