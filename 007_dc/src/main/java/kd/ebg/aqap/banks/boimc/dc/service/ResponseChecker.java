/*
 * Checks the Head of a parsed bank response. When IBSReturnCode equals the success code, it
 * returns without effect; otherwise it throws a service exception quoting IBSJnlNo and
 * IBSReturnMsg. The overload that takes payment records first sets every record to UNKNOWN with
 * the bank's code and message, so that state is already written when the exception leaves. Neither
 * overload reads bizName.
 */
package kd.ebg.aqap.banks.boimc.dc.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class ResponseChecker {
    /**
     * 检查交易成功失败的时候本方法得解析XML
     * @param root
     */
    public static void checkResponse(List<PaymentInfo> paymentInfos, Element root, String bizName) {
        Element head = JDomUtils.getChildElementNotNull(root, "Head");
        String ibsReturnCode = JDomUtils.getChildTextNotNull(head, "IBSReturnCode");
        if (BOIMC_Constants.SUCCESS_CODE.equals(ibsReturnCode)) {
            return;
        }
        String ibsReturnMsg = JDomUtils.getChildText(head, "IBSReturnMsg");
        String ibsJnlNo =  JDomUtils.getChildText(head, "IBSJnlNo");
        // The state is set before the throw, so each record holds the bank's return code and
        // message even though the method ends in an exception.
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", ibsReturnCode, ibsReturnMsg);
        // %1$s is filled with the journal number and %2$s with the return message; the return code
        // itself does not appear in the text.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("流水号:%1$s,银行返回码:%2$s", "ResponseChecker_4", "ebg-aqap-banks-boimc-dc"
        ), ibsJnlNo , ibsReturnMsg));
    }

    /**
     * 检查交易成功失败的时候本方法得解析XML
     * @param root
     */
    public static void checkResponse(Element root, String bizName) {
        Element head = JDomUtils.getChildElementNotNull(root, "Head");
        String ibsReturnCode = JDomUtils.getChildTextNotNull(head, "IBSReturnCode");
        if (BOIMC_Constants.SUCCESS_CODE.equals(ibsReturnCode)) {
            return;
        }
        String ibsReturnMsg = JDomUtils.getChildText(head, "IBSReturnMsg");
        String ibsJnlNo =  JDomUtils.getChildText(head, "IBSJnlNo");
        // This is the same failure path as the first overload, minus any change to payment state.
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("流水号:%1$s,银行返回码:%2$s", "ResponseChecker_4", "ebg-aqap-banks-boimc-dc"
        ), ibsJnlNo , ibsReturnMsg));
    }
}
