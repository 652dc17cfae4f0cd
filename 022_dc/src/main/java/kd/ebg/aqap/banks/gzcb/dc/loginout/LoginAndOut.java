/*
 * Signs on to the bank and caches the resulting session id per tenant and bank login in the shared
 * LOGIN_AND_OUT instance. loginSessionId4Query decides whether to reuse a session or sign on
 * again. pack builds the sign-on message and records its byte length, configFactory puts that
 * length into the HTTP headers, and parse checks the reply head and extracts the session id. pack
 * must therefore run before configFactory for Content-Length to be right.
 */
package kd.ebg.aqap.banks.gzcb.dc.loginout;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzcb.dc.GZCBEBankDataHelper;
import kd.ebg.aqap.banks.gzcb.dc.GZCB_DC_Constants;
import kd.ebg.aqap.banks.gzcb.dc.helper.DomHelper;
import kd.ebg.aqap.business.login.AbstractLoginImpl;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 广州银行签到：发送 srv001_signOn 取得会话号，按银行登录缓存，有效期内的查询复用同一会话
 */
public class LoginAndOut extends AbstractLoginImpl {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOut.class);

    /**
     * Callers reach the session cache only through this single instance, so all bank logins share
     * one map.
     */
    private static final LoginAndOut LOGIN_AND_OUT = new LoginAndOut();

    /** 各银行登录的会话：key 为 租户_银行登录 */
    private final ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<>(16);

    /** 签到报文的字节长度，configFactory 用作 Content-Length */
    private int contentLength = 0;

    /**
     * Pairs a session id with the time, in milliseconds, of the sign-on that produced it.
     */
    private static class Session {
        private final String sessionId;
        private final long loginTime;

        Session(String sessionId, long loginTime) {
            this.sessionId = sessionId;
            this.loginTime = loginTime;
        }
    }

    public static LoginAndOut getLoginAndOut() {
        return LOGIN_AND_OUT;
    }

    /**
     * 取查询用的会话号：当前银行登录的会话未超时则复用，否则重新签到
     */
    public synchronized String loginSessionId4Query() {
        String key = RequestContextUtils.getCustomId() + "_" + RequestContextUtils.getRequestContext().getBankLoginID();
        long now = System.currentTimeMillis();
        Session session = sessions.get(key);
        // A session expires only when strictly more than SESSION_TIMEOUT seconds have passed: 600
        // * 1000 = 600000 ms, so a session signed on at t is reused up to t + 600000 and renewed
        // after that. Because the method is synchronized, at most one sign-on runs at a time
        // across all logins, and a concurrent caller for the same login gets the renewed id.
        if (session == null || now - session.loginTime > getTimeout() * 1000L) {
            String sessionId = doBiz();
            // The stored time is taken before the sign-on, so the lifetime counts from the
            // request, not from the reply.
            session = new Session(sessionId, now);
            sessions.put(key, session);
        }
        return session.sessionId;
    }

    @Override
    public String pack() {
        String msg = LoginAndOutPacker.packLoginMsg();
        try {
            // This is the byte length in the request charset, not the char count: in UTF-8 a
            // Chinese character adds three bytes, and Content-Length needs bytes.
            contentLength = msg.getBytes(RequestContextUtils.getCharset()).length;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return msg;
    }

    @Override
    public String parse(String responseStr) {
        Element opRep = GZCBEBankDataHelper.checkHead(responseStr);
        Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");
        String sessionId = DomHelper.getChildTextNotNull(opResult, "sessionId",
                ResManager.loadKDString("会话号", "LoginAndOut_0", GZCB_DC_Constants.PROJECT_NAME));
        logger.info("广州银行签到成功，已获得会话号");
        return sessionId;
    }

    @Override
    public String getConnectionURI() {
        // Reads the login's uri parameter, which defaults to "/" as set in GzcbDcMetaDataImpl.
        return RequestContextUtils.getBankParameterValue("uri");
    }

    @Override
    public int getTimeout() {
        return GZCB_DC_Constants.SESSION_TIMEOUT;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Uses the contentLength left by the most recent pack, so pack must run first for the
        // header to match the body.
        factory.setHttpHeader("Content-Length", Integer.toString(contentLength));
        factory.setHttpHeader("Content-Type", "text/xml; charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public String getBizCode() {
        return GZCB_DC_Constants.SIGN_ON;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("签到 srv001_signOn", "LoginAndOut_1", GZCB_DC_Constants.PROJECT_NAME);
    }
}
