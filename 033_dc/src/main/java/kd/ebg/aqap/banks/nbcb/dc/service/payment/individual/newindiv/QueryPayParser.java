/*
 * Reads the bank's answer to a transfer result query, maps its status onto the first PaymentInfo,
 * and returns all entries in an EBBankPayResponse. Like PayParser, it parses with the context
 * charset and checks the envelope before reading opRep/opResult. Unlike PayParser, it calls
 * checkResponse with a fixed query label, logs YDDM without acting on it, and handles "93" and
 * "94" for every payment. Parse and read errors are caught and recorded as UNKNOWN.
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

public class QueryPayParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);

    public static EBBankPayResponse parseQueryPay(List<PaymentInfo> paymentInfos, String rspStr) {
        Element NBCBEBankData = null;

        // An empty list throws here, outside both try blocks.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        try {
            NBCBEBankData = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
            ResponseCheck.checkResponse(NBCBEBankData,ResManager.loadKDString("转账结果查询","QueryPayParser_0","ebg-aqap-banks-nbcb-dc",new Object[0]));
        } catch (EBServiceException e) {
            // A failed envelope check or unreadable XML sets UNKNOWN and returns at once, because
            // the later steps need the parsed root.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(), "", "");
            return new EBBankPayResponse(paymentInfos);
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, 
            		String.format(ResManager.loadKDString("校验转账结果查询响应报文异常:%1$s","QueryPayParser_17","ebg-aqap-banks-nbcb-dc",new Object[0]), e.getMessage()), "", "");
            return new EBBankPayResponse(paymentInfos);
        }

        // 解析报文正文
        try {
            Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");
            Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");

            String JYZT = DomHelper.getChildTextNotNull(opResult, "JYZT",ResManager.loadKDString("交易状态","QueryPayParser_2","ebg-aqap-banks-nbcb-dc",new Object[0]));
            String DZHD = DomHelper.getChildTextNullAsBlank(opResult, "DZHD");
            // YDDM goes through the NotNull helper but is only logged. The outcome below depends
            // on JYZT alone, so a non-"0000" code together with status "90" still counts as
            // success.
            String YDDM = DomHelper.getChildTextNotNull(opResult, "YDDM",ResManager.loadKDString("交易应答代码","QueryPayParser_3","ebg-aqap-banks-nbcb-dc",new Object[0]));
            String SBYY = DomHelper.getChildTextNullAsBlank(opResult, "SBYY");


            logger.info("交易状态"+":" + JYZT);
            logger.info("电子回单号"+":" + DZHD);
            logger.info("交易应答代码"+":" + YDDM);
            logger.info("查询结果"+":" + SBYY);

            // Bank message and status are written before the mapping, so the raw SBYY and JYZT are
            // recorded whichever branch runs.
            paymentInfo.setBankMsg(SBYY);
            paymentInfo.setBankStatus(JYZT);

            // Status mapping is "90" for success, "91" and "93" for failure with SBYY as the
            // reason, and "94" and "99" for submitted with SBYY as the message.
            if ("90".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, "", JYZT, ResManager.loadKDString("交易成功","QueryPayParser_7","ebg-aqap-banks-nbcb-dc",new Object[0]));
            } else if ("91".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", JYZT, SBYY);
            }else if ("93".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", JYZT, SBYY);
            } else if ("94".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", JYZT, SBYY);
            } else if ("99".equals(JYZT)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", JYZT, SBYY);
            } else {
                // Unrecognised codes become UNKNOWN with the code in the message, and JYZT and
                // SBYY are also passed as bank code and text. PayParser's fallback passes blanks
                // here instead.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, 
                		String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%1$s,请向银行反馈","QueryPayParser_18","ebg-aqap-banks-nbcb-dc",new Object[0]),JYZT), JYZT, SBYY);
            }
        } catch (EBServiceException e) {
            // Errors while reading the body end as UNKNOWN and fall through to the common return.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, e.getMessage(), "", "");
        } catch (Exception e){
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, 
            		String.format(ResManager.loadKDString("解析转账结果查询响应报文异常:%1$s","QueryPayParser_19","ebg-aqap-banks-nbcb-dc",new Object[0]), e.getMessage()), "", "");
        }

        return new EBBankPayResponse(paymentInfos);
    }
}
