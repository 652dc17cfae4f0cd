/*
 * Holds the one shared login session for this bank channel and renews it on demand. Callers ask
 * loginSessionId4Query or loginSessionId4Pay for an id; when login-free mode is on they get "-1",
 * otherwise a cached id is reused until it is older than sessionTime. A new id comes from the base
 * class's doBiz, which drives pack, sends the login message and hands the reply to parse. All
 * session methods are synchronized on the single instance, so concurrent callers share one login.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.loginout;

import java.util.Date;

import kd.ebg.aqap.banks.nbcb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.nbcb.dc.service.NBCBEBankDataHelper;
import kd.ebg.aqap.business.login.AbstractLoginImpl;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

public class LoginAndOut extends AbstractLoginImpl {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAndOut.class);
    private static LoginAndOut loginAndOut = null;
    private String loginSessionId = null;
    private Date lastLoginTime;
    /**
     * Session lifetime in milliseconds: 600000 is ten minutes.
     */
    private long sessionTime = 600000L;

    @Override
    public String pack() {
        // Each login message gets a fresh serial number from Sequence.
        String sequenceComm = Sequence.gen16Sequence();
        return LoginAndOutPacker.packLoginMsg(sequenceComm);
    }

    @Override
    public String parse(String responseStr) {
        String sequenceComm = Sequence.gen16Sequence();
        return LoginAndOutParser.parserSessionId(responseStr, sequenceComm);
    }

    @Override
    public String getConnectionURI() {
        return "/directlink/httpAccess";
    }

    @Override
    public int getTimeout() {
        return 30 * 60;
    }

    /**
     * 本类中的一个工厂方法，拿到LoginAndOut的对象。
     */
    public synchronized static LoginAndOut getLoginAndOut() {
        // Lazily creates the single instance; the static synchronized modifier keeps two threads
        // from creating two instances with separate sessions.
        if (null == loginAndOut) {
            loginAndOut = new LoginAndOut();
        }
        return loginAndOut;
    }

    public synchronized void setNeedNewLoginSession() {
        // Clearing the id forces the next loginSessionId4Pay or loginSessionId4Query call to log
        // in again.
        this.loginSessionId = null;
    }

    public synchronized String loginSessionId4Pay() throws EBServiceException {
        //如果是免登录
        if (BankBusinessConfig.isLoginFree()) {
            //返回不为空即可
            return "-1";
        }
        Date now = new Date();
        // The null test is evaluated first, so lastLoginTime, which is unset before the first
        // login, is never read while no session exists.
        if (null == loginSessionId || (now.getTime() - this.lastLoginTime.getTime()) > sessionTime) {
            loginSessionId = getNewLoginSession();
            lastLoginTime = new Date();
        }
        return loginSessionId;
    }

    public synchronized String loginSessionId4Query() throws EBServiceException {
        if (BankBusinessConfig.isLoginFree()) {
            //返回不为空即可
            return "-1";
        }
        Date now = new Date();
        if (null == loginSessionId || (now.getTime() - this.lastLoginTime.getTime()) > sessionTime) {
            loginSessionId = getNewLoginSession();
            // The age is measured from the moment before the login call, so time spent logging in
            // counts against the ten minutes.
            lastLoginTime = now;
        }
        return loginSessionId;
    }

    private String getNewLoginSession() throws EBServiceException {
        return super.doBiz();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        NBCBEBankDataHelper.configConnection(factory);
    }
}
