/*
 * Turns the bank's reply to a single transfer into a PaymentState on the first PaymentInfo and
 * wraps the whole list in an EBBankPayResponse. parsePay first parses the XML with the context
 * charset and runs ResponseCheck.checkPayResponse, labelled by getPayType. It then reads
 * opRep/opResult, stops on a non-success answer code YDDM, and otherwise maps the transaction
 * status JYZT. Parse, check and read errors are caught and recorded as UNKNOWN, so these steps
 * produce a response instead of throwing.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual.newindiv;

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

    public static EBBankPayResponse parsePay(List<PaymentInfo> paymentInfos, String rspStr)
            throws EBServiceException {

        // An empty list throws here, before any try block is entered.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        String payType = getPayType(paymentInfo);

        Element NBCBEBankData = null;
        try {
            NBCBEBankData = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            ResponseCheck.checkPayResponse(NBCBEBankData,payType);
        } catch (EBServiceException e) {
            // A failed check keeps the checker's own message, and the state is UNKNOWN rather than
            // FAIL. The method returns at once because there is no usable document to read.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(), "", "");
            return new EBBankPayResponse(paymentInfos);
        } catch (Exception e) {
            // Any other error while parsing or checking also becomes UNKNOWN, with a localised
            // prefix followed by the exception text.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("校验付款响应报文异常:%1$s","PayParser_14","ebg-aqap-banks-nbcb-dc",new Object[0]), e.getMessage()), "", "");
            return new EBBankPayResponse(paymentInfos);
        }
        // 解析报文正文
        try {
            Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");
            Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");

            // JYXH, JYZT and YDDM go through the NotNull helper with a display label, while SBYY,
            // FKYE and DZHD use the NullAsBlank variant. FKYE and DZHD are only logged.
            String JYXH = DomHelper.getChildTextNotNull(opResult, "JYXH",ResManager.loadKDString("网银交易序号","PayParser_1","ebg-aqap-banks-nbcb-dc",new Object[0]));
            String JYZT = DomHelper.getChildTextNotNull(opResult, "JYZT",ResManager.loadKDString("交易状态","PayParser_2","ebg-aqap-banks-nbcb-dc",new Object[0]));
            String YDDM = DomHelper.getChildTextNotNull(opResult, "YDDM",ResManager.loadKDString("交易应答代码","PayParser_3","ebg-aqap-banks-nbcb-dc",new Object[0]));
            String SBYY = DomHelper.getChildTextNullAsBlank(opResult, "SBYY");
            String FKYE = DomHelper.getChildTextNullAsBlank(opResult, "FKYE");
            String DZHD = DomHelper.getChildTextNullAsBlank(opResult, "DZHD");
            logger.info("网银交易序号"+":" + JYXH);
            logger.info("交易状态"+":" + JYZT);
            logger.info("交易应答代码"+":" + YDDM);
            logger.info("失败原因"+":" + SBYY);
            logger.info("付款账户余额"+":" + FKYE);
            logger.info("电子回单号"+":" + DZHD);

            // Any answer code other than "0000" stops here with UNKNOWN, passing YDDM as the bank
            // code and SBYY as its text, and JYZT is never examined.
            if (!"0000".equals(YDDM)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", YDDM, SBYY);
                return new EBBankPayResponse(paymentInfos);
            }

            // Status mapping is "90" for success, "91" for failure with SBYY as the reason, and
            // "99" for submitted. "94" counts as submitted only for a different-bank payment, so a
            // same-bank "94" drops to the last branch.
            if ("90".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", JYZT, ResManager.loadKDString("交易成功","PayParser_4","ebg-aqap-banks-nbcb-dc",new Object[0]));
            } else if ("91".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", JYZT, SBYY);
            } else if ("99".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", JYZT, ResManager.loadKDString("银行系统处理中","PayParser_5","ebg-aqap-banks-nbcb-dc",new Object[0]));
            }
            else if (false == paymentInfo.is2SameBank() && "94".equals(JYZT))
            {
                // 跨行的94状态视为已提交
                EBGBusinessUtils.setPaymentState(paymentInfo,
                		PaymentState.SUBMITED,
                        "",
                        JYZT, 
                        ResManager.loadKDString("银行已受理","PayParser_6","ebg-aqap-banks-nbcb-dc",new Object[0]));//银行已受理
            } else {
                // Any other code, such as "92" or a same-bank "94", becomes UNKNOWN. The code is
                // embedded in the message, and the bank status and text fields are left blank.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, 
                		String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%1$s,请向银行反馈","PayParser_15","ebg-aqap-banks-nbcb-dc",new Object[0]),JYZT), "", "");
            }

        } catch (EBServiceException e) {
            // Errors while reading the body end as UNKNOWN, and control then reaches the single
            // return below.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(),  "", "");
        } catch (Exception e){
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, 
            		String.format(ResManager.loadKDString("解析付款响应报文异常:%1$s","PayParser_16","ebg-aqap-banks-nbcb-dc",new Object[0]), e.getMessage()), "", "");

        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Chooses the label passed to checkPayResponse: the in-bank transfer text when is2SameBank is
     * true, otherwise the cross-bank remittance text.
     */
    private static String getPayType(PaymentInfo paymentInfo) {
        if (true == paymentInfo.is2SameBank()) {
            return ResManager.loadKDString("行内转账业务","PayParser_10","ebg-aqap-banks-nbcb-dc",new Object[0]);
        } else {
            return ResManager.loadKDString("跨行汇款(同城/异地)业务","PayParser_11","ebg-aqap-banks-nbcb-dc",new Object[0]);
        }
    }

}
