/*
 * Builds the request message for one outgoing transfer. packPay picks the message code and XML
 * body by whether Parser.isSameBank sees payer and payee at the same bank. A same-bank transfer
 * uses CBE020102 with the shorter body. Otherwise it uses CBE020103 with the interbank body, which
 * adds currency, clearing bank number, fee and transfer method. It then signs header plus body,
 * appends the signature and prefixes the length of the whole message.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.individual;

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

final class PayPacker {
    PayPacker() {
    }

    /**
     * Rejects more than one payment; an empty array fails at paymentInfos[0] instead.
     */
    public String packPay(PaymentInfo[] paymentInfos) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);
        logger.info("付款交易开始----");
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("转账交易不支持批量", "PayPacker_0", "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        String header = "";
        String body = "";
        if (Parser.isSameBank(paymentInfos[0], logger)) {
            header = Packer.createHeadMessage("CBE020102");
            body = createSameBankBody(paymentInfos[0]);
        }
        else {
            header = Packer.createHeadMessage("CBE020103");
            body = createBody(paymentInfos[0]);
        }
        String reqMsg = header + body;
        // The signature covers only header and body, so it is computed before being appended. The
        // length prefix is taken afterwards, so it also counts the signature.
        String signData = SignService.getSignData(reqMsg, "UTF-8");
        reqMsg = header + body + signData;
        String strLen = Packer.getLength(reqMsg);
        logger.info("付款交易结束----");
        return strLen + reqMsg;
    }

    /**
     * Interbank body; text fields pass through xmlText before being placed between tags. Any
     * exception is caught and only logged, so the caller gets whatever had been appended up to
     * that point.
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
            sbBody.append("<payAccount>").append(xmlText(paymentInfo.getAccNo())).append("</payAccount>");
            sbBody.append("<payAccountName>").append(xmlText(paymentInfo.getAccName())).append("</payAccountName>");
            sbBody.append("<currencyType>CNY</currencyType>");
            sbBody.append("<payAmount>").append(paymentInfo.getAmount().toString()).append("</payAmount>");
            // The purpose text is the localized tag followed by the payment explanation, both
            // passed through xmlText.
            sbBody.append("<payUse>").append(xmlText(ResManager.loadKDString("(银企互联)", "PayPacker_1", "ebg-aqap-banks-czccb-dc", new Object[0]))).append(xmlText(paymentInfo.getExplanation())).append("</payUse>");
            sbBody.append("<recAccount>").append(xmlText(paymentInfo.getIncomeAccNo())).append("</recAccount>");
            sbBody.append("<recAccountName>").append(xmlText(paymentInfo.getIncomeAccName())).append("</recAccountName>");
            sbBody.append("<unionBankNo>").append(xmlText(paymentInfo.getIncomeCnaps())).append("</unionBankNo>");
            sbBody.append("<chargeFee>0.00</chargeFee>");
            // payMethodType starts at 0 and becomes 1 when the payment is not urgent or the amount
            // is at most 20000. For example, urgent 15000 gives 1, urgent 25000 gives 0 and
            // non-urgent 25000 gives 1.
            String isUrgent = "0";
            if (!(paymentInfo.is2Urgent())) {
                isUrgent = "1";
            }
            BigDecimal amout1 = paymentInfo.getAmount();
            BigDecimal amout2 = BigDecimal.valueOf(20000.0D);
            if (amout2.compareTo(amout1) >= 0) {
                isUrgent = "1";
            }
            sbBody.append("<payMethodType>").append(isUrgent).append("</payMethodType>");
            sbBody.append("<currIden>0</currIden>");
            // The flow number is the fixed prefix CYJT followed by the bank detail sequence id, in
            // both body variants.
            sbBody.append("<orderFlowNo>").append("CYJT").append(xmlText(paymentInfo.getBankDetailSeqID())).append("</orderFlowNo>");
            sbBody.append("</ReqParam>");
            sbBody.append("</opReq>");
            sbBody.append("</BankData>");
        } catch (Exception e) {
            logger.info(e.toString());
        }
        logger.info("封装付款报文开始--跨行--");
        return sbBody.toString();
    }

    /**
     * Same-bank body, without currency, clearing bank number, fee, transfer method or currIden.
     * Unlike createBody, any exception here is rethrown as a service exception.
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
            sbBody.append("<payAccount>").append(xmlText(paymentInfo.getAccNo())).append("</payAccount>");
            sbBody.append("<payAccountName>").append(xmlText(paymentInfo.getAccName())).append("</payAccountName>");
            sbBody.append("<payAmount>").append(paymentInfo.getAmount().toString()).append("</payAmount>");
            sbBody.append("<payUse>").append(xmlText(ResManager.loadKDString("(银企互联)", "PayPacker_1", "ebg-aqap-banks-czccb-dc", new Object[0]))).append(xmlText(paymentInfo.getExplanation())).append("</payUse>");
            sbBody.append("<recAccount>").append(xmlText(paymentInfo.getIncomeAccNo())).append("</recAccount>");
            sbBody.append("<recAccountName>").append(xmlText(paymentInfo.getIncomeAccName())).append("</recAccountName>");
            sbBody.append("<orderFlowNo>").append("CYJT").append(xmlText(paymentInfo.getBankDetailSeqID())).append("</orderFlowNo>");
            sbBody.append("</ReqParam>");
            sbBody.append("</opReq>");
            sbBody.append("</BankData>");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        logger.info("封装付款报文开始--行内--");
        return sbBody.toString();
    }
}
