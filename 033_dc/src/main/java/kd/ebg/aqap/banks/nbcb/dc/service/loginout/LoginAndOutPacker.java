/*
 * Builds the XML sign-on message that LoginAndOut sends to obtain a session. The header carries
 * session id "-1" because no session exists yet; the body carries a serial number, the current
 * time and the userID and userPWD values read from the bank parameters of the current request
 * context. The document is always written as UTF-8, matching the fixed charset LoginAndOutParser
 * uses to read the reply.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.loginout;

import java.util.Date;

import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.banks.nbcb.dc.service.EBBizType;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Document;
import org.jdom.Element;

public class LoginAndOutPacker {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOutPacker.class);

    public static String packLoginMsg(String sequenceComm) throws EBServiceException {
        Element NBCBEBankData = new Element("NBCBEBankData");
        // The login request is tagged with the srv001_signOn service code and the LOGIN business
        // type so the shared header helper marks it as a sign-on.
        NBCBEBankDataHelper.add(NBCBEBankData, "-1", "srv001_signOn", EBBizType.LOGIN);
        Element opReq = new Element("opReq");
        JDomUtils.addChild(NBCBEBankData, opReq);
        JDomUtils.addChild(opReq, "serialNo", sequenceComm);
        JDomUtils.addChild(opReq, "reqTime", DateUtil.formatDateTime(new Date()));
        Element ReqParam = new Element("ReqParam");
        JDomUtils.addChild(opReq, ReqParam);
        JDomUtils.addChild(ReqParam, "userID", RequestContextUtils.getBankParameterValue("userID"));
        JDomUtils.addChild(ReqParam, "userPWD", RequestContextUtils.getBankParameterValue("userPWD"));
        String signData = "null";
        JDomUtils.addChild(NBCBEBankData, "signData", signData);
        Document document = new Document(NBCBEBankData);
        // UTF-8 is fixed here rather than taken from the request context as the detail query does.
        return DomHelper.doc2StringPlain(document, "UTF-8");
    }
}
