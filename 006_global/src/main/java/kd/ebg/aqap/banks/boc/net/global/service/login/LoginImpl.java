/*
 * Signs on to the bank and returns the session token. LoginAccess.getToken runs it through doBiz
 * when it holds no token or its token is older than TOKEN_TIMEOUT seconds. pack sends the operator
 * password from the current bank login's parameters along with the current local time. parse
 * throws on a bank error, a status that is not successful, or an answer whose head has no token,
 * so a value it returns is never empty.
 */
package kd.ebg.aqap.banks.boc.net.global.service.login;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.net.global.BocGlobalMetaDataImpl;
import kd.ebg.aqap.banks.boc.net.global.service.Packer;
import kd.ebg.aqap.banks.boc.net.global.service.Parser;
import kd.ebg.aqap.business.login.AbstractLoginImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * Sign-on (b2e0001): sends the operator's password of the current bank login and returns the
 * session token the bank puts in the answer's head; the token is then sent in the head of every
 * other message.
 */
public class LoginImpl extends AbstractLoginImpl {

    /**
     * How long a token is reused before signing on again, in seconds.
     */
    public static final int TOKEN_TIMEOUT = 600;

    @Override
    public String pack() {
        // The token in the header is empty because no session exists before sign-on.
        Element root = Packer.getHeader("", Packer.TRNCOD_SIGNON);
        Element trans = JDomUtils.addChild(root, "trans");
        Element trn = JDomUtils.addChild(trans, "trn-b2e0001-rq");
        Element rq = JDomUtils.addChild(trn, "b2e0001-rq");
        // The customer time is the local clock as fourteen digits, down to the second.
        JDomUtils.addChild(rq, "custdt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        JDomUtils.addChild(rq, "oprpwd", RequestContextUtils.getBankParameterValue(BocGlobalMetaDataImpl.oprpd));
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public String parse(String responseStr) {
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Parser.parserB2eError(root);
        Element trans = root.getChild("trans");
        Element trn = trans.getChild("trn-b2e0001-rs");
        Element status = trn.getChild("status");
        String rspcod = status.getChildTextTrim("rspcod");
        String rspmsg = status.getChildTextTrim("rspmsg");
        // The code is compared ignoring case. A failure throws, so LoginAccess keeps no token and
        // the next request signs on again.
        if (!Packer.SUCCESS_CODE.equalsIgnoreCase(rspcod)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签到失败:%1$s,%2$s", "LoginImpl_0", "ebg-aqap-banks-boc-net-global", new Object[0]), rspcod, rspmsg));
        }
        Element head = root.getChild("head");
        // A missing head is treated like a missing token and ends in the exception below.
        String token = head == null ? null : head.getChildTextTrim("token");
        if (StringUtils.isEmpty(token)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签到成功但银行没有返回token", "LoginImpl_1", "ebg-aqap-banks-boc-net-global", new Object[0]));
        }
        return token;
    }

    @Override
    public String getConnectionURI() {
        return "/B2EC/E2BServlet";
    }

    @Override
    public int getTimeout() {
        // The same 600 seconds that LoginAccess multiplies by 1000 to decide that a token has
        // expired.
        return TOKEN_TIMEOUT;
    }

    @Override
    public String getBizCode() {
        return Packer.TRNCOD_SIGNON;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("签到", "LoginImpl_2", "ebg-aqap-banks-boc-net-global", new Object[0]);
    }
}
