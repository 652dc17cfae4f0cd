/*
 * Reads the bank's reply to a payment-result query and sets the state of the first payment. The
 * array overload rejects an empty reply with an exception and reads the header with
 * Parser.parseResponse. Unless the response code is 000000 or CCCCCC, it marks the payment UNKNOWN
 * without reading the body. Otherwise the string overload parses the XML after the first '#',
 * takes orderState, retCode and retMessage from opRep/opResult, and maps the order state to FAIL,
 * SUCCESS, SUBMITED or UNKNOWN, trying fixed letters, fixed digits and then configured property
 * values in turn.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.individual;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryPayParser {
    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文为空！", "QueryPayParser_0", "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        BankResponse rsp = Parser.parseResponse(rspStr);
        // An unexpected code here does not throw: the payment becomes UNKNOWN with the bank's
        // header code and message kept.
        if (!"000000".equalsIgnoreCase(rsp.getResponseCode())&&!"CCCCCC".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN,ResManager.loadKDString("交易结果未知","QueryPayParser_1","ebg-aqap-banks-czccb-dc",new Object[0]), rsp.getResponseCode(),rsp.getResponseMessage());
        }else {
            parseQueryPay(rspStr, paymentInfos[0], rsp);
        }
  }

    public void parseQueryPay(String rspStr, PaymentInfo paymentInfo,BankResponse rsp)  throws EBServiceException{
        EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);
        // A reply without '#' gives index -1, so the whole string is read as XML.
        int index=rspStr.indexOf("#");
        String  body= rspStr.substring(index+1,rspStr.length());
        try {
            Element bankDate=JDomUtils.string2Root(body, "UTF-8");
            Element opRep = bankDate.getChild("opRep");
            Element opResult=opRep.getChild("opResult");
            String  str_orderState=opResult.getChildTextTrim("orderState");
            logger.info("str_orderState----"+str_orderState);
            // retCode and retMessage come from the XML body, not the header; retCode is stored as
            // the code by every branch except the last two.
            String  str_retCode=opResult.getChildTextTrim("retCode");
            String  str_retMessage=opResult.getChildTextTrim("retMessage");
            logger.info(str_retCode+"-------"+str_retMessage);
            // Letters F, S, L and digits 1, 0, 2 map in turn to FAIL, SUCCESS and SUBMITED.
            if("F".equalsIgnoreCase(str_orderState)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,ResManager.loadKDString("交易失败","QueryPayParser_2","ebg-aqap-banks-czccb-dc",new Object[0]),str_retCode, str_retMessage);
            }else if("S".equalsIgnoreCase(str_orderState)){
                // Success branches store a fixed localized success text as the message instead of
                // retMessage.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),str_retCode, ResManager.loadKDString("成功", "QueryPayParser_4", "ebg-aqap-banks-czccb-dc", new Object[0]));
            }else if("L".equalsIgnoreCase(str_orderState)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中","QueryPayParser_5","ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_retMessage);
            }else if ("1".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayParser_2", "ebg-aqap-banks-czccb-dc", new Object[0]),str_retCode, str_retMessage);
            }else if ("0".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),str_retCode, ResManager.loadKDString("成功", "QueryPayParser_4", "ebg-aqap-banks-czccb-dc", new Object[0]));
            }else if ("2".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-czccb-dc",new Object[0]), str_retCode, str_retMessage);
            }else if (str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("SUCCESS"))) {// 成功
                // For the configured-value branches the raw order state, not retMessage, is stored
                // as the message.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),str_retCode, str_orderState);
            }else if (str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("FAIL"))) {// 失败
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","QueryPayParser_2", "ebg-aqap-banks-czccb-dc", new Object[0]),str_retCode, str_orderState);
            }else if (str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("SUBMITED"))||str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("BANK_AUDITING"))) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-czccb-dc",new Object[0]), str_retCode, str_orderState);
            }else if("CCCCCC".equalsIgnoreCase(rsp.getResponseCode())&&("99".equalsIgnoreCase(str_orderState)||PropertiesConstants.getValue("WAIT_REAUDIT").equalsIgnoreCase(str_orderState))){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-czccb-dc",new Object[0]),rsp.getResponseCode(), str_orderState);
            } else{
                // Unmatched states keep the order state as the code and leave the description
                // empty.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", str_orderState, str_retMessage);
            }
            return;
        } catch (Exception e) {
            logger.info("构造字节流失败，", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析报文失败","QueryPayParser_6", "ebg-aqap-banks-czccb-dc",new Object[0]), e);
        }
    }


}
