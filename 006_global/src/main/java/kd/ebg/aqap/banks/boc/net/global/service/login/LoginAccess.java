package kd.ebg.aqap.banks.boc.net.global.service.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.net.global.BankBusinessConfig;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * The access ticket of one bank login: getToken waits until no other request of the same login
 * holds it, takes it and returns a valid session token (signing on when there is none or it has
 * timed out); unavailableRelease waits the bank's interval between calls (5 seconds when
 * BankBusinessConfig.has5sInterval) and frees it. Callers release in a finally block.
 */
public class LoginAccess {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(LoginAccess.class);

    /**
     * Milliseconds, so 5 seconds.
     */
    private static final long BANK_INTERVAL = 5000;

    private final String key;
    /**
     * inUse, token and loginTime are only touched inside synchronized methods of this instance.
     */
    private boolean inUse;
    private String token;
    private long loginTime;

    public LoginAccess(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Takes the ticket (blocking while another request holds it) and returns the session token.
     */
    public synchronized String getToken() {
        String threadName = Thread.currentThread().getName();
        // A loop, not an if, because notifyAll wakes every waiting request and only the first one
        // to re-enter may take the ticket.
        while (inUse) {
            logger.info(threadName + " 访问票不可用,等待:" + key);
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the ticket is not taken. The exception still
                // reaches the caller's finally block, which releases.
                Thread.currentThread().interrupt();
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取访问票时被中断", "LoginAccess_0", "ebg-aqap-banks-boc-net-global", new Object[0]), e);
            }
        }
        inUse = true;
        logger.info(threadName + " 获取访问票:" + key);
        long now = System.currentTimeMillis();
        // 600 s × 1000 = 600000 ms. The sign-on runs while holding this monitor, so other requests
        // of the login block until it ends.
        if (StringUtils.isEmpty(token) || now - loginTime > LoginImpl.TOKEN_TIMEOUT * 1000L) {
            // A failed sign-on leaves no token, so the next request signs on again.
            token = null;
            String newToken = new LoginImpl().doBiz();
            token = newToken;
            // loginTime is taken before the sign-on call, so the token's age counts from the
            // moment it was requested.
            loginTime = now;
            // The sign-on is itself a call to the bank, so the next call keeps the interval too.
            pause();
        }
        return token;
    }

    /**
     * Waits the interval the bank asks between calls, then frees the ticket and wakes the waiting
     * requests.
     */
    public synchronized void unavailableRelease() {
        // Thread.sleep keeps the monitor, so other requests of this login stay blocked for the
        // whole interval before the ticket is freed.
        pause();
        inUse = false;
        logger.info(Thread.currentThread().getName() + " 访问票已释放:" + key);
        notifyAll();
    }

    /**
     * Drops the token so that the next getToken signs on again (e.g. after the bank refused it).
     */
    public synchronized void invalidate() {
        token = null;
    }

    private void pause() {
        if (!BankBusinessConfig.has5sInterval()) {
            return;
        }
        try {
            Thread.sleep(BANK_INTERVAL);
        } catch (InterruptedException e) {
            // An interrupt cuts the interval short but keeps the flag set.
            Thread.currentThread().interrupt();
        }
    }
}
