/*
 * Builds the request message for one outbound company transfer. packPay uses Parser.isSameBank to
 * choose between the same-bank and cross-bank transaction codes and bodies. It signs header plus
 * body through SignService, appends the signature and puts the length from Packer.getLength in
 * front of the whole message. Both body builders write the same BankData/opReq/ReqParam XML by
 * joining strings. The cross-bank body also carries currency, clearing number, fee, payment method
 * and currency mode.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.company;

import static kd.ebg.aqap.banks.czccb.dc.service.Packer.xmlText;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Packer;
import kd.ebg.aqap.banks.czccb.dc.service.Parser;
import kd.ebg.aqap.banks.czccb.dc.service.SignService;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 对外转账交易打包。
 */
final class PayPacker {

    /**
     * Expects exactly one instruction. More than one is rejected below, and an empty array fails
     * at the first index access.
     */
    public String packPay(PaymentInfo[] paymentInfos) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);
        logger.info("付款交易开始----");
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("转账交易不支持批量", "PayPacker_0",
                    "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        String header = Packer.createHeadMessage("CBE020102");
        String body = "";
        // PayParser repeats this same-bank check when it reads the reply, so both must get the
        // same answer for one instruction.
        if (Parser.isSameBank(paymentInfos[0], logger)) {
            header = Packer.createHeadMessage("CBE020102");
            //封装付款交易-同行
            body = createSameBankBody(paymentInfos[0]);
        } else {
            header = Packer.createHeadMessage("CBE020103");
            //封装付款报文
            body = createBody(paymentInfos[0]);
        }

        String reqMsg = header + body;

        // The signature covers header and body only. It is then appended after them, and the
        // length prefix is computed over all three parts.
        String signData = SignService.getSignData(reqMsg,"UTF-8");

        reqMsg = header + body+signData;

        String strLen = Packer.getLength(reqMsg);
        logger.info("付款交易结束----");
        return strLen + reqMsg;
    }


    /**
     * 封装付款交易-跨行
     */
    private String createBody(PaymentInfo paymentInfo) {

        EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);
        logger.info("封装付款报文开始--跨行--");
        StringBuilder sbBody = new StringBuilder();
        String encoding = "UTF-8";

        try {
            sbBody.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\r\n");
            sbBody.append("<BankData>");
            sbBody.append("<opReq>");
            sbBody.append("<ReqParam>");
            // Free-text field values are XML-escaped before they are appended.
            sbBody.append("<payAccount>").append(paymentInfo.getAccNo()).append("</payAccount>");
            sbBody.append("<payAccountName>").append(xmlText(paymentInfo.getAccName())).append("</payAccountName>");
            sbBody.append("<currencyType>CNY</currencyType>"); //先按照人民币上送
            // The amount is written with BigDecimal.toString, so it keeps whatever scale the value
            // carries.
            sbBody.append("<payAmount>").append(paymentInfo.getAmount().toString()).append("</payAmount>");
            // The purpose field is a localized prefix followed by the escaped explanation.
            sbBody.append("<payUse>")
                    .append(ResManager.loadKDString("(银企互联)",
                            "PayPacker_1", "ebg-aqap-banks-czccb-dc", new Object[0])).append(xmlText(paymentInfo.getExplanation())).append("</payUse>");
            sbBody.append("<recAccount>").append(paymentInfo.getIncomeAccNo()).append("</recAccount>");
            sbBody.append("<recAccountName>").append(xmlText(paymentInfo.getIncomeAccName())).append("</recAccountName>");

            sbBody.append("<unionBankNo>").append(paymentInfo.getIncomeCnaps()).append("</unionBankNo>");

            sbBody.append("<chargeFee>0.00</chargeFee>");
            // Starts at 0 and becomes 1 when the instruction is not urgent or the amount is at
            // most 20000. For example, an urgent 25000.00 keeps 0, while an urgent 20000.00 or
            // 15000.00 gets 1.
            String isUrgent = "0";
            if (!paymentInfo.is2Urgent()) {
                isUrgent = "1";
            }

            BigDecimal amout1 = paymentInfo.getAmount();
            BigDecimal amout2 = BigDecimal.valueOf(20000.0);

            //2万以下
            if (amout2.compareTo(amout1) >= 0) {
                isUrgent = "1";
            }
            sbBody.append("<payMethodType>").append(isUrgent).append("</payMethodType>");  //加急， 0 是特急，1 是普通
            sbBody.append("<currIden>0</currIden>");  //  以原币则送：0； 以汇价送：1
            // The order flow number is the fixed prefix CYJT plus the detail sequence ID.
            // PayParser writes the same value as the bank serial number, so the two must stay in
            // step.
            sbBody.append("<orderFlowNo>").append("CYJT").append(paymentInfo.getBankDetailSeqID()).append("</orderFlowNo>");
            sbBody.append("</ReqParam>");
            sbBody.append("</opReq>");
            sbBody.append("</BankData>");
        } catch (Exception e) {
            // Any exception while building, such as a null amount, is rethrown as an
            // EBServiceException.
            throw EBExceiptionUtil.serviceException(e);
        }

        logger.info("封装付款报文结束--跨行--");

        return sbBody.toString();
    }


    /**
     * 封装付款交易--同行
     */
    private String createSameBankBody(PaymentInfo paymentInfo) {

        EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);
        logger.info("封装付款报文开始--行内--");
        StringBuilder sbBody = new StringBuilder();

        String encoding = "UTF-8";

        try {
            sbBody.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\r\n");
            sbBody.append("<BankData>");

            sbBody.append("<opReq>");

            sbBody.append("<ReqParam>");

            // The same-bank body has the same fields as the cross-bank one, minus currency,
            // clearing number, fee, payment method and currency mode.
            sbBody.append("<payAccount>").append(paymentInfo.getAccNo()).append("</payAccount>");
            sbBody.append("<payAccountName>").append(xmlText(paymentInfo.getAccName())).append("</payAccountName>");
            sbBody.append("<payAmount>").append(paymentInfo.getAmount().toString()).append("</payAmount>");
            sbBody.append("<payUse>")
                    .append(ResManager.loadKDString("(银企互联)",
                            "PayPacker_1", "ebg-aqap-banks-czccb-dc", new Object[0])).append(xmlText(paymentInfo.getExplanation())).append("</payUse>");
            sbBody.append("<recAccount>").append(paymentInfo.getIncomeAccNo()).append("</recAccount>");
            sbBody.append("<recAccountName>").append(xmlText(paymentInfo.getIncomeAccName())).append("</recAccountName>");

            sbBody.append("<orderFlowNo>").append("CYJT").append(paymentInfo.getBankDetailSeqID()).append("</orderFlowNo>");

            sbBody.append("</ReqParam>");

            sbBody.append("</opReq>");

            sbBody.append("</BankData>");


        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }

        logger.info("封装付款报文结束--行内--");

        return sbBody.toString();
    }


}
