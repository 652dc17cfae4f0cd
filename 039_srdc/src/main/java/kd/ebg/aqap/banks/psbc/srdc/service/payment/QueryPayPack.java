/*
 * Builds the request for bank transaction 1007, which asks for the result of a single earlier
 * payment. Packer supplies the root element, and a Param element gets the transaction date, the
 * payment's bank detail sequence id, its account and four empty reserved fields. The XML is
 * serialized in the request charset and is wrapped with Packer.createCommonMsg unless
 * exchangeProtocol is plain HTTP.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.payment;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.Packer;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryPayPack {

    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // A request with more than one payment is rejected before any XML is built, because every
        // field below is read from the first entry.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("交易结果查询(1007)不支持批量查询。", "QueryPayPack_0", "ebg-aqap-banks-psbc-srdc", new Object[0]));
        }
        Element root = Packer.createReqRootElement("1007");
        Element Param = JDomUtils.addChild(root, "Param");
        // When set, the transDate bank parameter is sent as it is, without reformatting, in place
        // of the payment's own date.
        String testDate =RequestContextUtils.getBankParameterValue("transDate");
        //未配置 transDate 参数时取提交成功日期
        if(StringUtils.isEmpty(testDate)){
            // The submit-success time is formatted as eight digits in year, month, day order.
            JDomUtils.addChild(Param, "TransDate", paymentInfos[0].getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }else{
            JDomUtils.addChild(Param, "TransDate",testDate);
        }

        JDomUtils.addChild(Param, "EnterpriseID", paymentInfos[0].getBankDetailSeqId());
        JDomUtils.addChild(Param, "Account", paymentInfos[0].getAccNo());
        JDomUtils.addChild(Param, "Reserved1", "");
        JDomUtils.addChild(Param, "Reserved2", "");
        JDomUtils.addChild(Param, "Reserved3", "");
        JDomUtils.addChild(Param, "Reserved4", "");
        String encoding = RequestContextUtils.getCharset();
        String xmlStr = JDomUtils.root2String(root, encoding);
        String protocol = RequestContextUtils.getBankParameterValue("exchangeProtocol");
        // The match is case-sensitive and accepts two spellings: "http" or "HTTP" return the bare
        // XML, while "Http", any other value or a missing parameter gets the common wrapper.
        if ("http".equals(protocol) || "HTTP".equals(protocol)) {
            return xmlStr;
        } else {
            return Packer.createCommonMsg(xmlStr);
        }
    }
}
