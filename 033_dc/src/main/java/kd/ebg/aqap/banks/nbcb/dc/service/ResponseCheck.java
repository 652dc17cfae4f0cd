/*
 * Validates the parsed root of a bank response before any business data is read. First it inspects
 * sessionId, errorCode and errorMsg for session-level failures, and when sessionId is -1 it flags
 * the shared login so the next call logs in again. Then it requires a successful retCode. The
 * query and payment entry points differ only in the message shown for a session failure.
 */
package kd.ebg.aqap.banks.nbcb.dc.service;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.loginout.LoginAndOut;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class ResponseCheck {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseCheck.class);

    /**
     * For queries, the session-failure message tells the user to run the query again.
     */
    public static void checkResponse(Element NBCBEBankData, String tips) throws EBServiceException {
        checkCommonException(NBCBEBankData, Boolean.FALSE);
        checkResponeCommon(NBCBEBankData, tips);
    }

    /**
     * For payments, the session-failure message asks the user to confirm the payment's outcome
     * with the bank instead of retrying, since the bank may already have processed it.
     */
    public static void checkPayResponse(Element NBCBEBankData, String tips) throws EBServiceException {
        checkCommonException(NBCBEBankData, Boolean.TRUE);
        checkResponeCommon(NBCBEBankData, tips);
    }

    private static void checkResponeCommon(Element NBCBEBankData, String tips) throws EBServiceException {
        // 返回码 0000 或 000000 视为成功
        String retCode = DomHelper.getChildTextNotNull(NBCBEBankData, "retCode",
                ResManager.loadKDString("交易返回码", "ResponseCheck_0", "ebg-aqap-banks-nbcb-dc"));
        // retCode is mandatory. A value such as "0001" throws an exception built from the caller's
        // tips, the code and errorMsg.
        if (!"0000".equals(retCode) && !"000000".equals(retCode)) {
            String errorMsg = DomHelper.getChildText(NBCBEBankData, "errorMsg");
            // An absent errorMsg shows as blank instead of the word null.
            errorMsg = null == errorMsg ? "" : errorMsg;
            throw EBExceiptionUtil.serviceException(tips +
                    String.format(ResManager.loadKDString("出现异常,银行返回码:%1$s,错误信息:%2$s",
                            "ResponseCheck_7", "ebg-aqap-banks-nbcb-dc"), retCode, errorMsg));
        }
    }


    private static void checkCommonException(Element NBCBEBankData, boolean isPayBiz) throws EBServiceException {

        // These fields are optional in normal replies, so they are read as blanks and the equals
        // checks below never see null.
        String sessionId = DomHelper.getChildTextNullAsBlank(NBCBEBankData, "sessionId");

        String errorCode = DomHelper.getChildTextNullAsBlank(NBCBEBankData, "errorCode");
        String errorMsg = DomHelper.getChildTextNullAsBlank(NBCBEBankData, "errorMsg");

        // sessionId 为 -1 时，下一次业务需重新登录
        if ("-1".equals(sessionId)) {
            logger.info("当前返回sessionId = -1, 设置下一次业务重新登录获得Session.");
            LoginAndOut.getLoginAndOut().setNeedNewLoginSession();
        }

        // Only the pair -1 and "20000" aborts here. A -1 with any other errorCode just flags
        // re-login and falls through to the retCode check.
        if ("-1".equals(sessionId) && "20000".equals(errorCode)) {
            // contains is case-sensitive, so a message saying "Session expired" goes to the
            // generic branch instead of the session branch.
            if (errorMsg.contains("session")) {
                String msg = "";
                if (isPayBiz) {
                    msg = ResManager.loadKDString("银行返回会话异常.请和银行确认当前支付操作在银行端的处理结果," +
                            "确认后再进行相应处理.", "ResponseCheck_3", "ebg-aqap-banks-nbcb-dc");
                } else {
                    msg = ResManager.loadKDString("银行返回会话异常.请再次执行本次查询操作.",
                            "ResponseCheck_4", "ebg-aqap-banks-nbcb-dc");
                }
                logger.info(msg);
                throw EBExceiptionUtil.serviceException(msg);
            } else {
                throw EBExceiptionUtil.serviceException(
                        String.format(ResManager.loadKDString("银行返回异常型响应, 银行返回码(errorCode):%1$s,错误信息(errorMsg):%2$s",
                                "ResponseCheck_8", "ebg-aqap-banks-nbcb-dc"), errorCode, errorMsg));
            }
        }


    }
}
