/*
 * Turns the bank's reply to a single payment submission into a payment state. parsePay rejects an
 * empty reply, reads the header through Parser.parseResponse and accepts only response codes
 * 000000 or CCCCCC. It then hands the raw text to setPaymentState, which reads orderState from
 * opRep/opResult in the XML after the first '#'. That value is mapped to FAIL, SUCCESS, SUBMITED
 * or UNKNOWN on the first payment, and any error while reading the XML becomes an
 * EBServiceException.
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

final class PayParser {
    /**
     * Only paymentInfos[0] is updated, so the array is expected to hold one payment; an empty
     * array fails at that index outside the try block.
     */
    public void parsePay(PaymentInfo[] paymentInfos, String rspStr)throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获得报文为空","PayParser_0","ebg-aqap-banks-czccb-dc",new Object[0]));
        }
        BankResponse rsp = Parser.parseResponse(rspStr);
        // Comparison is case-insensitive; any other code, including null, throws before the body
        // is read, so no state or serial number is set.
        if (!"000000".equalsIgnoreCase(rsp.getResponseCode())&&!"CCCCCC".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询返回了正常的返回码：%1$s; 返回码描述：%2$s","PayParser_8","ebg-aqap-banks-czccb-dc",new Object[0]), rsp.getResponseCode(),rsp.getResponseMessage()));
        }
        setPaymentState(rspStr, paymentInfos[0],rsp);
        logger.info("银行返回码为" + rsp.getResponseCode() + "，解析付款结果成功！");
    }

    public void setPaymentState(String rspStr, PaymentInfo paymentInfo,BankResponse rsp)throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);
        // With no '#', indexOf gives -1 and the substring starts at 0, so the whole reply is
        // parsed as XML; for "HDR#<x/>" the index is 3 and the body starts at 4.
        int index = rspStr.indexOf("#");
        String body = rspStr.substring(index + 1, rspStr.length());
        try{
            Element bankDate = JDomUtils.string2Root(body, "UTF-8");
            Element opRep = bankDate.getChild("opRep");
            Element opResult = opRep.getChild("opResult");
            // The bank's transfer flow number is only logged; the serial number stored below is
            // built from the detail sequence ID instead.
            String str_transferFlowNo=opResult.getChildTextTrim("transferFlowNo");
            logger.info("付款交易流水号----"+str_transferFlowNo);
            String str_orderState=opResult.getChildTextTrim("orderState");
            // Set before the state branches, so the serial number is recorded whatever state
            // follows.
            paymentInfo.setBankSerialNo("CYJT"+paymentInfo.getBankDetailSeqID());
            // Branches are tried in order: F, S, L, the configured WAIT_REAUDIT value, then
            // response code CCCCCC; a missing orderState (null) matches none of the literal
            // checks.
            if("F".equalsIgnoreCase(str_orderState)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "PayParser_6", "ebg-aqap-banks-czccb-dc", new Object[0]),str_orderState, rsp.getResponseMessage());
            }else if("S".equalsIgnoreCase(str_orderState)){
                // On success the bank message is replaced by the same localized success text used
                // as the description.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "PayParser_1", "ebg-aqap-banks-czccb-dc", new Object[0]),str_orderState, ResManager.loadKDString("交易成功", "PayParser_1", "ebg-aqap-banks-czccb-dc", new Object[0]));
            }else if("L".equalsIgnoreCase(str_orderState)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),str_orderState, rsp.getResponseMessage());
            }else if(PropertiesConstants.getValue("WAIT_REAUDIT").equalsIgnoreCase(str_orderState)){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),str_orderState, rsp.getResponseMessage());
            }else if("CCCCCC".equalsIgnoreCase(rsp.getResponseCode())){
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PayParser_3", "ebg-aqap-banks-czccb-dc", new Object[0]),rsp.getResponseCode(), rsp.getResponseMessage());
            }else{
                // A 000000 reply with an unrecognised order state ends here with an empty
                // description.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,"",  str_orderState, rsp.getResponseMessage());
            }
            return;
        } catch (Exception e) {
            logger.info("构造字节流失败，", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析报文失败","PayParser_7", "ebg-aqap-banks-czccb-dc", new Object[0]), e);
        }
    }



}
