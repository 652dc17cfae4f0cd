/*
 * Builds and reads the bank's C001 transfer message for one payment. match takes salary payments,
 * and ordinary payments when authorized payment is not configured. pack turns that single
 * PaymentInfo into a Param XML element and serializes it in the request charset. Over HTTP the
 * bare XML is returned; otherwise it is wrapped through Packer.createCommonMsg. configFactory
 * picks the endpoint and content type on the same exchangeProtocol test, so the two stay in step.
 * Responses go to PayParser, and status follow-up goes to CompanyQueryPayImpl.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.BankBusinessConfig;
import kd.ebg.aqap.banks.psbc.srdc.Packer;
import kd.ebg.aqap.banks.psbc.srdc.service.payment.PayParser;
import kd.ebg.aqap.banks.psbc.srdc.util.PackerUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class CompanyPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // Kept at 1 to match pack, which rejects any request holding more than one payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status queries for payments sent by this class are built by CompanyQueryPayImpl.
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("转账支付（C001）", "CompanyPayImpl_0", "ebg-aqap-banks-psbc-srdc", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账支付", "CompanyPayImpl_1", "ebg-aqap-banks-psbc-srdc", new Object[0]);
    }


    /**
     * 代发工资，或未配置网银授权付款方式时的普通付款，走转账支付（C001）。
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //转账支付
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())
                || "pay".equalsIgnoreCase(paymentInfo.getSubBizType()) && !BankBusinessConfig.isPaymetByAuthorized();
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // Only arrays longer than one are rejected; index 0 is read directly below, so the request
        // must still hold at least one payment.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("转账支付(C001)不支持批量付款。",
                    "CompanyPayImpl_2", "ebg-aqap-banks-psbc-srdc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        Element root = Packer.createReqRootElement("C001");
        Element Param = JDomUtils.addChild(root, "Param");
        JDomUtils.addChild(Param, "Pay_Account", paymentInfo.getAccNo());
        JDomUtils.addChild(Param, "Pay_Name", paymentInfo.getAccName());
        JDomUtils.addChild(Param, "Sub_Pay_Account", "");
        JDomUtils.addChild(Param, "Sub_Pay_Name", "");
        JDomUtils.addChild(Param, "Rec_Name", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(Param, "Rec_Account", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(Param, "Rec_Bank", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(Param, "Rec_Bank_Id", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(Param, "Amount", PackerUtils.convertYuan2CentStr(paymentInfo.getAmount()));
        JDomUtils.addChild(Param, "Currency", paymentInfo.getCurrency());
        // EnterpriseID takes the bank detail sequence id as it stands before
        // setKdFlagIDByBankDetailSeqID runs further down.
        JDomUtils.addChild(Param, "EnterpriseID", paymentInfo.getBankDetailSeqId());//企业编号
        JDomUtils.addChild(Param, "VoucherID", "");//凭证号
        JDomUtils.addChild(Param, "Area_Code", "");//收款人所在地区代码
        JDomUtils.addChild(Param, "Usage", "");
        JDomUtils.addChild(Param, "Abs_Code", "");

        String remark = "";
        /*
         * 按配置决定是否在附言里放金蝶的标识
         */
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            // Runs only with the flag option on, before BizNoUtil.cont joins the bank detail
            // sequence id and the explanation; with the option off the remark is the explanation
            // alone.
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            remark = BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), paymentInfo.getExplanation());
        } else {
            remark = paymentInfo.getExplanation();
        }
        // The remark goes through PaymentUtil.substringChinese with a limit of 40 and the request
        // charset, the same charset used to serialize the XML below.
        JDomUtils.addChild(Param, "Remark", PaymentUtil.substringChinese(false, remark, 40, RequestContextUtils.getCharset()));
        // Flag polarity differs: Same_Bank and Same_City send "0" when true, while Hurry_Flag and
        // Person_Flag send "1" when true, so a same-bank, non-urgent payment sends Same_Bank 0 and
        // Hurry_Flag 0.
        JDomUtils.addChild(Param, "Same_Bank", paymentInfo.is2SameBank() ? "0" : "1");//是否同行：0-同行，1-跨行
        JDomUtils.addChild(Param, "Same_City", paymentInfo.is2SameCity() ? "0" : "1");//是否同城：0-同城，1-异地
        JDomUtils.addChild(Param, "Hurry_Flag", paymentInfo.is2Urgent() ? "1" : "0");//加急标志1:加急;其他为非加急
        JDomUtils.addChild(Param, "Xchg_Code", "");
        JDomUtils.addChild(Param, "Person_Flag", paymentInfo.is2Individual() ? "1" : "0");//对私标志1:对私;其它:对公
        JDomUtils.addChild(Param, "Reserved1", "");//备用
        JDomUtils.addChild(Param, "Reserved2", "");//备用
        JDomUtils.addChild(Param, "Reserved3", "");//备用
        JDomUtils.addChild(Param, "Reserved4", "");//备用

        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root, encoding);

        //HTTP协议直接发送报文，其他协议需包装为通用报文
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // The comparison is exact: "http" or "HTTP" returns the bare XML, but "Http" or a missing
        // (null) parameter takes the wrapped path.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            return xmlStr;
        }
        return Packer.createCommonMsg(xmlStr);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        return new PayParser().parser(request, responseStr);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        //HTTP协议使用配置的exchangeUri
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {

            String requesturl = RequestContextUtils.getBankParameterValue("exchangeUri");
            // Over HTTP the URI comes only from exchangeUri, and the header declares GBK whatever
            // charset pack used.
            factory.setUri(requesturl);
            factory.setHttpHeader("content-type","application/xml;charset=GBK");

        } else {
            // Other protocols keep the base class connection setup and only add a text/xml content
            // type.
            super.configFactory(factory);
            factory.setHttpHeader("Content-Type", "text/xml");
        }
    }
}
