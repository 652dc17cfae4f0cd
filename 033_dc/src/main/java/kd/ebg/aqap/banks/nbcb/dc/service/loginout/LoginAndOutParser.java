/*
 * Reads the bank's reply to the sign-on request and extracts the session id. A retCode other than
 * "0000" raises a service exception that carries the code and the bank's errorMsg, or an empty
 * text when errorMsg is absent. On success the sessionId element text is returned to LoginAndOut,
 * which caches it.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.loginout;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class LoginAndOutParser {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutParser.class);

    public static String parserSessionId(String returnMsg, String sequenceComm) throws EBServiceException {
        Element NBCBEBankData = JDomUtils.string2Root(returnMsg, "UTF-8");
        String retCode = DomHelper.getChildTextNotNull(NBCBEBankData, "retCode", ResManager.loadKDString("交易返回码", "LoginAndOutParser_0","ebg-aqap-banks-nbcb-dc",  new Object[0]));
        if (false == ("0000".equals(retCode))) {
            String errorMsg = DomHelper.getChildText(NBCBEBankData, "errorMsg");
            // Replaces a missing errorMsg with an empty string so the formatted message never
            // shows the word null.
            errorMsg = null == errorMsg ? "" : errorMsg;
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("登录交易出现异常,银行返回码:%1$s,错误信息:%2$s", "LoginAndOutParser_3","ebg-aqap-banks-nbcb-dc",  new Object[0]), retCode, errorMsg));
        }
        // Only the fact that a session was obtained is logged, not the id itself.
        String sessionId = DomHelper.getChildTextNotNull(NBCBEBankData, "sessionId");
        logger.info("本次已获得sessionId");
        return sessionId;
    }
}
