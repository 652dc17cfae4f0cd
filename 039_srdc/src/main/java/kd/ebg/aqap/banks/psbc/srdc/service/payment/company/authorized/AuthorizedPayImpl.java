/*
 * Sends one ordinary payment as a C002 payment instruction when authorized payment is configured,
 * the very case CompanyPayImpl.match leaves out. pack builds a Param element like C001 but without
 * payer name, sub-account, abstract code, urgency, exchange code or personal flag. It serializes
 * the element in the request charset and wraps it unless the protocol is HTTP. parse checks the
 * response code, reads Result and sets a state on every payment in the request. No path marks a
 * payment as failed, so final outcomes are left to CompanyQueryPayImpl.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.payment.company.authorized;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.BankBusinessConfig;
import kd.ebg.aqap.banks.psbc.srdc.Packer;
import kd.ebg.aqap.banks.psbc.srdc.Parser;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.company.CompanyQueryPayImpl;
import kd.ebg.aqap.banks.psbc.srdc.util.DomHelper;
import kd.ebg.aqap.banks.psbc.srdc.util.PackerUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizedPayImpl extends AbstractPayImpl implements IPay {

    /**
     * Used only to record the bank serial number and transfer date from the response.
     */
    private static final Logger log = LoggerFactory.getLogger(AuthorizedPayImpl.class);

    @Override
    public int getBatchSize() {
        // Kept at 1 because pack rejects more than one payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Shares the query class with CompanyPayImpl, so C002 payments are followed up with the
        // same query message.
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("生成支付指令（C002）", "AuthorizedPayImpl_0", "ebg-aqap-banks-psbc-srdc", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("网银授权付款方式：生成支付指令（C002）", "AuthorizedPayImpl_1", "ebg-aqap-banks-psbc-srdc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // For any isPaymetByAuthorized value, exactly one of this method and CompanyPayImpl.match
        // accepts a "pay" payment; salary payments never match here.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && BankBusinessConfig.isPaymetByAuthorized();
    }

    /**
     * 仅支持单笔付款。
     */
    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // An empty array is not rejected here; index 0 is read directly, so at least one payment
        // must be present.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成支付指令（C002）不支持批量付款。",
                    "AuthorizedPayImpl_2", "ebg-aqap-banks-psbc-srdc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        Element root = Packer.createReqRootElement("C002");
        Element Param = JDomUtils.addChild(root, "Param");

        JDomUtils.addChild(Param, "Pay_Account", paymentInfo.getAccNo());
        JDomUtils.addChild(Param, "Rec_Name", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(Param, "Rec_Account", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(Param, "Rec_Bank", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(Param, "Rec_Bank_Id", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(Param, "Amount", PackerUtils.convertYuan2CentStr(paymentInfo.getAmount()));
        JDomUtils.addChild(Param, "Currency", paymentInfo.getCurrency());
        // EnterpriseID takes the bank detail sequence id as it stands before
        // setKdFlagIDByBankDetailSeqID runs below.
        JDomUtils.addChild(Param, "EnterpriseID", paymentInfo.getBankDetailSeqId());//企业编号
        JDomUtils.addChild(Param, "VoucherID", "");//凭证号
        JDomUtils.addChild(Param, "Area_Code", "");//收款人所在地区代码
        JDomUtils.addChild(Param, "Usage", "");

        String remark = "";
        /*
         * 按配置决定是否在附言里放金蝶的标识
         */
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // Runs only with the flag option on, before BizNoUtil.cont joins the bank detail
            // sequence id and the explanation into the remark.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            remark = BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), paymentInfo.getExplanation());
        } else {
            remark = paymentInfo.getExplanation();
        }
        // Cut with PaymentUtil.substringChinese to a limit of 40 under the request charset, which
        // also serializes the XML below.
        JDomUtils.addChild(Param, "Remark", PaymentUtil.substringChinese(false, remark, 40, RequestContextUtils.getCharset()));
        // As in C001, true sends "0"; a cross-bank payment to another city sends Same_Bank 1 and
        // Same_City 1.
        JDomUtils.addChild(Param, "Same_Bank", paymentInfo.is2SameBank() ? "0" : "1");//是否同行：0-同行，1-跨行
        JDomUtils.addChild(Param, "Same_City", paymentInfo.is2SameCity() ? "0" : "1");//是否同城：0-同城，1-异地
        JDomUtils.addChild(Param, "Reserved1", "");//备用
        JDomUtils.addChild(Param, "Reserved2", "");//备用
        JDomUtils.addChild(Param, "Reserved3", "");//备用
        JDomUtils.addChild(Param, "Reserved4", "");//备用

        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root, encoding);

        //HTTP协议直接发送报文，其他协议需包装为通用报文
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // Exact comparison: "Http" or a null parameter falls through to Packer.createCommonMsg;
        // configFactory applies the same test.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            return xmlStr;
        }
        return Packer.createCommonMsg(xmlStr);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();

        // The response is parsed with the same charset used to build the request.
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        // Parser.checkResponse returns the code and message that decide whether the body is read
        // at all.
        BankResponse bankResponse = Parser.checkResponse(root, ResManager.loadKDString("转账支付", "AuthorizedPayImpl_3", "ebg-aqap-banks-psbc-srdc", new Object[0]));

        // Any code other than "00" marks every payment UNKNOWN with the bank's code and message
        // before throwing, so the states are already set when the exception leaves parse.
        if (false == "00".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行返回未知的交易状态", "AuthorizedPayImpl_4",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]),
                    bankResponse.getResponseCode(),
                    bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回未知的交易状态，银行响应码：%1$s 银行响应消息：%2$s", "AuthorizedPayImpl_14",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]),
                    bankResponse.getResponseCode(),
                    bankResponse.getResponseMessage()));
        }

        // Param and Result are required and read with the NotNull helpers; Bank_Serial and
        // Trans_Date are optional, become blank when absent and are only logged.
        Element Param = DomHelper.getChildElementNotNull(root, "Param");
        String Result = DomHelper.getChildTextNotNull(Param, "Result", ResManager.loadKDString("接收转账指令结果", "AuthorizedPayImpl_8", "ebg-aqap-banks-psbc-srdc", new Object[0]));
        String Bank_Serial = DomHelper.getChildTextNullAsBlank(Param, "Bank_Serial");
        String Trans_Date = DomHelper.getChildTextNullAsBlank(Param, "Trans_Date");

        log.info("Bank_Serial(转账银行流水号):" + Bank_Serial);
        log.info("Trans_Date(转账日期):" + Trans_Date);

        // 0：失败；1：成功；2：不确定
        if ("0".equals(Result)) {//失败，更新为未知状态，交给后续查询来确认最终状态
            // Result "0" is stored as UNKNOWN, not as a failure, with Result itself as the bank
            // code.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行金融服务平台请求报文失败，请稍后同步付款结果。", "AuthorizedPayImpl_9",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]),
                    Result,
                    ResManager.loadKDString("银行金融服务平台请求报文失败，请稍后同步付款结果。", "AuthorizedPayImpl_9",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]));
        } else if ("1".equals(Result)) {//银行接收到报文，更新为已提交
            // Only Result "1" gives SUBMITED; the message records acceptance of the request and
            // leaves the final result to a later query.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行金融服务平台请求报文成功，请稍后同步付款结果。", "AuthorizedPayImpl_10",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]),
                    Result,
                    ResManager.loadKDString("银行金融服务平台请求报文成功，请稍后同步付款结果。", "AuthorizedPayImpl_10",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]));
        } else if ("2".equals(Result)) {//不确定，更新为未知状态，交给后续查询的线程来查询到最终状态
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("不确定银行金融服务平台请求报文是否成功，请稍后同步付款结果。", "AuthorizedPayImpl_11",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]),
                    Result,
                    ResManager.loadKDString("不确定银行金融服务平台请求报文是否成功，请稍后同步付款结果。", "AuthorizedPayImpl_11",
                            "ebg-aqap-banks-psbc-srdc", new Object[0]));
        } else {//否则更新为未知状态，提醒，需要反馈银行
            // Any other value, such as Result "9", stores a message with 9 filled into the %s and
            // an empty bank code.
            EBGBusinessUtils.setPaymentState(paymentInfos,
                    PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%s,请向银行反馈。", "AuthorizedPayImpl_15", "ebg-aqap-banks-psbc-srdc", new Object[0]), Result),
                    "",
                    String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%s,请向银行反馈。", "AuthorizedPayImpl_15", "ebg-aqap-banks-psbc-srdc", new Object[0]), Result));
        }

        // The response wraps the same payment list whose states were set above.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public void configFactory(ConnectionFactory factory) {

        //HTTP协议使用配置的exchangeUri
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // Exact "http" or "HTTP" selects exchangeUri and a GBK XML header; any other value, null
        // included, keeps the base setup and adds text/xml.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {

            String requesturl = RequestContextUtils.getBankParameterValue("exchangeUri");
            factory.setUri(requesturl);
            factory.setHttpHeader("content-type","application/xml;charset=GBK");

        } else {
            super.configFactory(factory);
            factory.setHttpHeader("Content-Type", "text/xml");
        }
    }
}
