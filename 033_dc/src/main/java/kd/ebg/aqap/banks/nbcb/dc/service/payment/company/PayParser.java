/*
 * Turns the bank's XML reply to a company payment into a payment state on the first PaymentInfo of
 * the list. The reply is parsed with the request context charset and checked by ResponseCheck.
 * Then opRep/opResult fields are read, and the answer code and transaction status are mapped to
 * SUCCESS, FAIL, SUBMITED or UNKNOWN. Any exception while checking or reading leaves the payment
 * UNKNOWN rather than FAIL. Every return path wraps the whole list in a new EBBankPayResponse.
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

public class PayParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PayParser.class);

    /**
     * (单笔|批量)单位付款解析返回报文对象
     */
    public static EBBankPayResponse parsePay(List<PaymentInfo> paymentInfos, String rspStr) throws EBServiceException {

        // Only element 0 gets a state, even if the list holds more. An empty list throws
        // IndexOutOfBoundsException before any parsing.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // A same-bank or cross-bank label, passed to the payment response check.
        String payType = getPayType(paymentInfo);

        Element NBCBEBankData = null;
        try {
            NBCBEBankData = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            // A parse or check failure puts the exception message in the first text slot and
            // leaves the bank code and reason empty.
            ResponseCheck.checkPayResponse(NBCBEBankData, payType);
        } catch (EBServiceException e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(), "", "");
            return new EBBankPayResponse(paymentInfos);
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("校验付款响应报文异常:%1$s", "PayParser_14", "ebg-aqap-banks-nbcb-dc", new Object[0]), e.getMessage()), "", "");
            return new EBBankPayResponse(paymentInfos);
        }

        try {
            // Required fields use the NotNull helpers with a display name; optional ones (SBYY,
            // FKYE, DZHD) become blank when absent.
            Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");
            Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");
            // 网银交易序号
            String JYXH = DomHelper.getChildTextNotNull(opResult, "JYXH",
                    ResManager.loadKDString("网银交易序号", "PayParser_1", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            // 交易状态
            String JYZT = DomHelper.getChildTextNotNull(opResult, "JYZT",
                    ResManager.loadKDString("交易状态", "PayParser_2", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            // 交易应答代码
            String YDDM = DomHelper.getChildTextNotNull(opResult, "YDDM",
                    ResManager.loadKDString("交易应答代码", "PayParser_3", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            // 失败原因
            String SBYY = DomHelper.getChildTextNullAsBlank(opResult, "SBYY");
            // 付款账户余额
            String FKYE = DomHelper.getChildTextNullAsBlank(opResult, "FKYE");
            // 电子回单号
            String DZHD = DomHelper.getChildTextNullAsBlank(opResult, "DZHD");

            logger.info("网银交易序号:" + JYXH);
            logger.info("交易状态:" + JYZT);
            logger.info("交易应答代码:" + YDDM);
            logger.info("失败原因:" + SBYY);
            logger.info("付款账户余额:" + FKYE);
            logger.info("电子回单号:" + DZHD);

            // Any answer code other than "0000" makes the status untrusted. The result is UNKNOWN,
            // with YDDM as the bank code and SBYY as the reason, and JYZT is not examined.
            if (!"0000".equals(YDDM)) {  // 应答不成功
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", YDDM, SBYY);
                return new EBBankPayResponse(paymentInfos);
            }
            // With answer "0000": status "90" means success, "91" means failure carrying SBYY, and
            // "99" means still processing (SUBMITED).
            if ("90".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", JYZT,
                        ResManager.loadKDString("交易成功", "PayParser_4", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            } else if ("91".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", JYZT, SBYY);
            } else if ("99".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", JYZT,
                        ResManager.loadKDString("银行系统处理中", "PayParser_5", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            } else if (!paymentInfo.is2SameBank() && "94".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", JYZT,
                        ResManager.loadKDString("银行已受理", "PayParser_6", "ebg-aqap-banks-nbcb-dc", new Object[0]));
            } else {
                // Any other status, e.g. "95", becomes UNKNOWN with JYZT as the bank code.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", JYZT,
                        String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%1$s,请向银行反馈", "PayParser_15", "ebg-aqap-banks-nbcb-dc", new Object[]{JYZT})));
            }

        } catch (EBServiceException e) {
            // Errors while reading fields also give UNKNOWN, so a reply that cannot be read never
            // marks the payment failed.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(), "", "");
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("解析付款响应报文异常:%1$s", "PayParser_16", "ebg-aqap-banks-nbcb-dc", new Object[0]), e.getMessage()), "", "");
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 根据行内和行外获取打印的日志是行内日志还是行外日志
     */
    private static String getPayType(PaymentInfo paymentInfo) {
        // Chooses the label from the same-bank flag: in-bank transfer or cross-bank remittance.
        if (true == paymentInfo.is2SameBank()) {
            return ResManager.loadKDString("行内转账业务", "PayParser_10", "ebg-aqap-banks-nbcb-dc", new Object[0]);
        } else {
            return ResManager.loadKDString("跨行汇款(同城/异地)业务", "PayParser_11", "ebg-aqap-banks-nbcb-dc", new Object[0]);
        }
    }
}
