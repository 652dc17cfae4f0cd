/*
 * Reads the bank's reply to a transfer-result query and sets the state of the first PaymentInfo.
 * It parses and checks the reply, then maps JYZT from opRep/opResult. Unlike the payment reply
 * parser, YDDM does not gate the result, the bank message and status are stored before mapping,
 * "93" also means failure, and "94" is SUBMITED for both same-bank and cross-bank payments. Check
 * or read errors give UNKNOWN. Every return path wraps the whole list in a new EBBankPayResponse.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.company;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.ResponseCheck;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryPayParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);

    public static EBBankPayResponse parseQueryPay(List<PaymentInfo> paymentInfos, String rspStr) {
        Element NBCBEBankData = null;
        // Only element 0 is updated. An empty list throws IndexOutOfBoundsException here, before
        // the try block.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        try {
            NBCBEBankData = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            // Uses the general response check with a query label, not the payment-specific check.
            ResponseCheck.checkResponse(NBCBEBankData, ResManager.loadKDString("转账结果查询", "QueryPayParser_0", "ebg-aqap-banks-nbcb-dc", new Object[0]));
        } catch (EBServiceException e) {
            // A check failure keeps the payment UNKNOWN and returns before any field is read.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(), "", "");
            return new EBBankPayResponse(paymentInfos);
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("校验转账结果查询响应报文异常:%1$s", "QueryPayParser_17", "ebg-aqap-banks-nbcb-dc", new Object[0]), e.getMessage()), "", "");

            return new EBBankPayResponse(paymentInfos);
        }

        try {
            Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");

            Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");
            // 交易状态
            String JYZT = DomHelper.getChildTextNotNull(opResult, "JYZT",
                    ResManager.loadKDString("交易状态", "QueryPayParser_2", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            // 电子回单号
            String DZHD = DomHelper.getChildTextNullAsBlank(opResult, "DZHD");
            // 交易应答代码
            String YDDM = DomHelper.getChildTextNotNull(opResult, "YDDM",
                    ResManager.loadKDString("交易应答代码", "QueryPayParser_3", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            // 失败原因
            String SBYY = DomHelper.getChildTextNullAsBlank(opResult, "SBYY");

            logger.info("交易状态:" + JYZT);
            logger.info("电子回单号:" + DZHD);
            logger.info("交易应答代码:" + YDDM);
            logger.info("查询结果:" + SBYY);

            // The bank message and status are set before the mapping, so they are on the
            // PaymentInfo whichever branch runs.
            paymentInfo.setBankMsg(SBYY);
            paymentInfo.setBankStatus(JYZT);

            // "90" means success. "91" and "93" mean failure. "94" and "99" are SUBMITED. SBYY is
            // passed as the reason in every branch.
            if ("90".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", JYZT, SBYY);
            } else if ("91".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", JYZT, SBYY);
            } else if ("93".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", JYZT, SBYY);
            } else if ("94".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", JYZT, SBYY);
            } else if ("99".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", JYZT, SBYY);
            } else {
                // An unrecognised status, e.g. "95", becomes UNKNOWN with a message naming the
                // code, and still carries JYZT and SBYY.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%1$s,请向银行反馈", "QueryPayParser_18", "ebg-aqap-banks-nbcb-dc", new Object[0]), JYZT), JYZT, SBYY);
            }

        } catch (EBServiceException e) {
            // A missing element or any other read error leaves the payment UNKNOWN with the
            // exception message.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(), "", "");
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("解析转账结果查询响应报文异常:%1$s", "QueryPayParser_19", "ebg-aqap-banks-nbcb-dc", new Object[0]), e.getMessage()), "", "");
        }
        return new EBBankPayResponse(paymentInfos);
    }

}
