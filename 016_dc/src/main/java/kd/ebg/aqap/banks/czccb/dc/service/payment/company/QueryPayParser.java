/*
 * Turns a bank reply to a payment status query into a PaymentState on the first PaymentInfo. The
 * array method first rejects an empty reply and reads the header through Parser.parseResponse.
 * Only the codes 000000 and CCCCCC go on to the XML body overload; any other code sets the payment
 * to UNKNOWN with the bank's code and message. The body overload maps the orderState field to
 * SUCCESS, FAIL, SUBMITED or UNKNOWN.
 */
package kd.ebg.aqap.banks.czccb.dc.service.payment.company;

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

    /**
     * Only paymentInfos[0] is used, and an empty array would fail on that index. A null or empty
     * reply throws before any parsing.
     */
    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文为空！", "QueryPayParser_0", "ebg-aqap-banks-czccb-dc", new Object[0]));
        }

        logger.info("rspStr:" + rspStr);
        BankResponse rsp = Parser.parseResponse(rspStr);
        // CCCCCC is let through as well as 000000 because the body overload uses it to keep state
        // 99, or the configured WAIT_REAUDIT value, as still processing.
        if (("000000".equalsIgnoreCase(rsp.getResponseCode())) || ("CCCCCC".equalsIgnoreCase(rsp.getResponseCode()))) {
            parseQueryPay(rspStr, paymentInfos[0], rsp);
            logger.info("银行返回码为000000，解析余额成功！");
        }
        else {
            EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPayParser_1", "ebg-aqap-banks-czccb-dc", new Object[0]), rsp.getResponseCode(), rsp.getResponseMessage());
        }
    }

    /**
     * Expects the header and the XML body to be split at the first '#'. If there is no '#',
     * indexOf gives -1, so the whole string is parsed as XML. Bad XML, a missing opRep or opResult
     * element, or a null orderState all raise inside the try and come out as a parse-failed
     * service exception.
     */
    public void parseQueryPay(String rspStr, PaymentInfo paymentInfo, BankResponse rsp) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);
        int index = rspStr.indexOf("#");
        String body = rspStr.substring(index + 1, rspStr.length());

        try {
            Element bankDate = JDomUtils.string2Root(body, "UTF-8");
            Element opRep = bankDate.getChild("opRep");
            Element opResult = opRep.getChild("opResult");
            String str_orderState = opResult.getChildTextTrim("orderState");
            String str_retCode = opResult.getChildTextTrim("retCode");
            String str_retMessage = opResult.getChildTextTrim("retMessage");
            logger.info(str_retCode + "-------" + str_retMessage);
            logger.info("str_orderState----" + str_orderState);
            // The fixed codes are checked first: F and 1 mean failed, S and 0 mean succeeded, and
            // L and 2 mean still in progress at the bank. Case is ignored, so s counts as S.
            if ("F".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayParser_2", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_retMessage);
            }
            else if ("S".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, ResManager.loadKDString("成功", "QueryPayParser_4", "ebg-aqap-banks-czccb-dc", new Object[0]));
            }
            else if ("L".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_retMessage);
            }
            else if ("1".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayParser_2", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_retMessage);
            }
            else if ("0".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, ResManager.loadKDString("成功", "QueryPayParser_4", "ebg-aqap-banks-czccb-dc", new Object[0]));
            }
            else if ("2".equalsIgnoreCase(str_orderState)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_retMessage);
            }
            else if (str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("SUCCESS"))) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_orderState);
            }
            else if (str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("FAIL"))) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayParser_2", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_orderState);
            }
            else if ((!(str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("SUBMITED")))) && (!(str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("BANK_AUDITING")))) && (("CCCCCC".equalsIgnoreCase(rsp.getResponseCode())) && (("99".equalsIgnoreCase(str_orderState)) || (PropertiesConstants.getValue("WAIT_REAUDIT").equalsIgnoreCase(str_orderState))))) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-czccb-dc", new Object[0]), rsp.getResponseCode(), str_orderState);
            }
            else if ((!(str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("SUBMITED")))) && (!(str_orderState.equalsIgnoreCase(PropertiesConstants.getValue("BANK_AUDITING"))))) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", str_orderState, str_retMessage);
            }
            else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-czccb-dc", new Object[0]), str_retCode, str_orderState);
            }
        } catch (Exception e) {
            logger.info("构造字节流失败，", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析报文失败", "QueryPayParser_6", "ebg-aqap-banks-czccb-dc", new Object[0]), e);
        }

    }

}
