/*
 * Turns a raw bank reply into a BankResponse by reading a status code from a delimited header and,
 * for some codes, an XML body that follows a '#' separator. It also offers a same-bank check for
 * payments. Parsing failures inside the branches are rethrown as service exceptions carrying a
 * localized message.
 */
package kd.ebg.aqap.banks.czccb.dc.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class Parser {

    /**
     * Expects rspStr to hold at least five leading characters followed later by a '#'; the header
     * is the text from index 5 up to the first '#'.
     */
    public static BankResponse parseResponse(String rspStr) throws EBServiceException {
        int index = rspStr.indexOf("#");
        // Pipes are turned into '￥' so that one split separates the fields; for example, the
        // header "CCCCCC|msg" gives parts ["CCCCCC", "msg"].
        String resp = rspStr.substring(5, index).replace("|", "￥");
        String[] parts = resp.split("￥");
        BankResponse bankResponse = new BankResponse();
        EBGLogger logger = EBGLogger.getInstance().getLogger(Parser.class);
        for (int i = 0; i < parts.length; i++) {
            logger.info("str[" + String.valueOf(i) + "]：" + parts[i]);
        }
        // For code CCCCCC in any case, the message is the second header field; if that field is
        // missing, the error thrown inside the try is rewrapped.
        if ("CCCCCC".equalsIgnoreCase(parts[0])) {
            try {
                String retMessage = parts[1];
                bankResponse.setResponseCode(parts[0]);
                bankResponse.setResponseMessage(retMessage);
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析报文失败", "Parser_0", "ebg-aqap-banks-czccb-dc", new Object[0]), e);
            }
        } else if (!"000000".equalsIgnoreCase(parts[0])) {
            String body = rspStr.substring(index + 1, rspStr.length());
            try {
                Element bankDate = JDomUtils.string2Root(body, "UTF-8");
                Element opRep = bankDate.getChild("opRep");
                Element opResult = opRep.getChild("opResult");
                String retCode = opResult.getChildTextTrim("retCode");
                String retMessage = opResult.getChildTextTrim("retMessage");
                bankResponse.setResponseCode(retCode);
                bankResponse.setResponseMessage(retMessage);
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析报文失败", "Parser_0", "ebg-aqap-banks-czccb-dc", new Object[0]), e);
            }
        } else {
            bankResponse.setResponseCode(parts[0]);
            return bankResponse;
        }
        return bankResponse;
    }

    /**
     * Logs the payer's bank name and leaves the decision to the flag on PaymentInfo.
     */
    public static boolean isSameBank(PaymentInfo info, EBGLogger logger) throws EBServiceException {
        logger.info("付款银行是" + info.getBankName());
        return info.is2SameBank();
    }
}
