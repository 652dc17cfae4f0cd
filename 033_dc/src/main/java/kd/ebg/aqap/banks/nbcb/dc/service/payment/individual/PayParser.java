/*
 * Turns the bank's reply to a wage-agency batch into payment states, giving one state to every
 * payment in the list because the reply carries a single batch result. A reply that cannot be
 * parsed leaves all payments UNKNOWN with the error text, and a retCode other than 0000 marks all
 * of them FAIL with the bank's errorMsg. Otherwise opRep/opResult must hold orderFlowNo and
 * orderState, and orderState picks the state. Code 94 is read differently for same-bank and
 * cross-bank batches.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class PayParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);

    public static EBBankPayResponse parsePay(List<PaymentInfo> paymentInfos, String rspStr) throws EBServiceException {
        // Same-bank status below relies on the first payment standing for the whole batch.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        getPayType(paymentInfo);
        String retCode;
        String errorMsg;
        Element NBCBEBankData = null;
        try {
            // Both catch branches return at once, so a reply that fails parsing never reaches the
            // retCode check. An EBServiceException keeps its own message, while any other
            // exception is wrapped in a localized message.
            NBCBEBankData = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        } catch (EBServiceException e) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, e.getMessage(), "", "");
            return new EBBankPayResponse(paymentInfos);
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("校验付款响应报文异常:%1$s", "PayParser_14", "ebg-aqap-banks-nbcb-dc"), e.getMessage()), "", "");
            return new EBBankPayResponse(paymentInfos);
        }

        retCode = JDomUtils.getChildText(NBCBEBankData, "retCode");
        errorMsg = JDomUtils.getChildText(NBCBEBankData, "errorMsg");

        //交易失败
        if (!retCode.equals("0000")) {
            // Only errorMsg is passed on here, and no status code is recorded, because in this
            // branch the reply is not read past retCode.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", "", errorMsg);
        } else {
            try {
                // A failure while reading these nodes is caught below and leaves every payment
                // UNKNOWN.
                Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");
                Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");
                String JYXH2 = DomHelper.getChildTextNotNull(opResult, "orderFlowNo", ResManager.loadKDString("网银交易序号", "PayParser_1", "ebg-aqap-banks-nbcb-dc"));
                String JYZT2 = DomHelper.getChildTextNotNull(opResult, "orderState", ResManager.loadKDString("交易状态", "PayParser_2", "ebg-aqap-banks-nbcb-dc"));
                logger.info("网银交易序号:" + JYXH2);
                logger.info("交易状态:" + JYZT2);
                // 90 means success, 91 failure and 99 still processing; orderState is passed along
                // with the state in every branch.
                if ("90".equals(JYZT2)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", JYZT2, ResManager.loadKDString("交易成功", "PayParser_4", "ebg-aqap-banks-nbcb-dc"));
                } else if ("91".equals(JYZT2)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", JYZT2, ResManager.loadKDString("交易失败", "PayParser_12", "ebg-aqap-banks-nbcb-dc"));
                } else if ("99".equals(JYZT2)) {
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", JYZT2, ResManager.loadKDString("银行系统处理中", "PayParser_5", "ebg-aqap-banks-nbcb-dc"));
                } else if (!paymentInfo.is2SameBank() && "94".equals(JYZT2)) {
                    //跨行时 94 视为银行已受理
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", JYZT2, ResManager.loadKDString("银行已受理", "PayParser_6", "ebg-aqap-banks-nbcb-dc"));
                } else {
                    // Reached for any other code, including 94 when the first payment is
                    // same-bank. For example, a same-bank batch answered with 94 ends UNKNOWN,
                    // while a cross-bank batch with 94 is SUBMITED.
                    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%1$s,请向银行反馈", "PayParser_15",
                                    "ebg-aqap-banks-nbcb-dc"), JYZT2),
                            JYZT2, ResManager.loadKDString("交易状态未知", "PayParser_13", "ebg-aqap-banks-nbcb-dc"));
                }
            } catch (EBServiceException e) {
                // Covers failures while reading opRep and opResult after a 0000 retCode, so a 0000
                // reply with a malformed body never becomes FAIL.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, e.getMessage(), "", "");
            } catch (Exception e) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        String.format(ResManager.loadKDString("解析付款响应报文异常:%1$s", "PayParser_16",
                                "ebg-aqap-banks-nbcb-dc"), e.getMessage()), "", "");
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }


    /**
     * Returns a localized label for same-bank or cross-bank business, chosen by is2SameBank.
     */
    private static String getPayType(final PaymentInfo paymentInfo) {
        if (true == paymentInfo.is2SameBank())
            return ResManager.loadKDString("行内转账业务", "PayParser_10", "ebg-aqap-banks-nbcb-dc");
        else
            return ResManager.loadKDString("跨行汇款(同城/异地)业务", "PayParser_11", "ebg-aqap-banks-nbcb-dc");

    }

}
