/*
 * Turns a bank error block (trn-b2eerror-rs under trans) into either an exception or payment
 * states. The single-argument form throws a service exception carrying the block's status and
 * rspmsg texts. The payment forms set every given payment to FAIL or UNKNOWN and report whether
 * the block was present. The List form only converts to an array and delegates.
 */
package kd.ebg.aqap.banks.boc.net.global.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class Parser {

    public static void parserB2eError(Element root) {
        // The trans element must exist; a response without it throws NullPointerException here
        // before the error check is reached.
        Element trans = root.getChild("trans");
        Element trn_b2eerror_rs = trans.getChild("trn-b2eerror-rs");
        if (null != trn_b2eerror_rs) {
            String status = trn_b2eerror_rs.getChildTextTrim("status");
            String rspmsg = trn_b2eerror_rs.getChildTextTrim("rspmsg");
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("银行返回：%1$s,%2$s", "Parser_4", "ebg-aqap-banks-boc-net-global", new Object[0]), status, rspmsg));
        }
    }

    public static boolean parserB2eError(Element root, List<PaymentInfo> paymentInfos) {
        return parserB2eError(root, paymentInfos.toArray(new PaymentInfo[paymentInfos.size()]));
    }

    public static boolean parserB2eError(Element root, PaymentInfo[] paymentInfos) {
        Element trans = root.getChild("trans");
        Element trn_b2eerror_rs = trans.getChild("trn-b2eerror-rs");
        if (null != trn_b2eerror_rs) {
            Element status = trn_b2eerror_rs.getChild("status");
            String rspcod = status.getChildText("rspcod");
            String rspmsg = status.getChildTextTrim("rspmsg");
            // Code 1012, compared without regard to case, is mapped to a definite FAIL with an XML
            // parse message. Any other code, including a null rspcod, leaves the payments UNKNOWN
            // with the bank's own message.
            if ("1012".equalsIgnoreCase(rspcod)) {
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.FAIL,
                        ResManager.loadKDString("银行返回交易失败请联系银行处理。", "Parser_1", "ebg-aqap-banks-boc-net-global", new Object[0]),
                        rspcod, ResManager.loadKDString("XML解析失败", "Parser_2", "ebg-aqap-banks-boc-net-global", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos,
                        PaymentState.UNKNOWN,
                        ResManager.loadKDString("银行返回不确定状态码请联系银行处理。", "Parser_3", "ebg-aqap-banks-boc-net-global", new Object[0]),
                        rspcod, rspmsg);
            }
            return true;
        } else {
            return false;
        }
    }
}
