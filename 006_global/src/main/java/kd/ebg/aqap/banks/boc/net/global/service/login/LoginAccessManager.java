package kd.ebg.aqap.banks.boc.net.global.service.login;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.ebg.aqap.common.framework.context.RequestContextUtils;

/**
 * Keeps one LoginAccess per tenant and bank login, so the requests of one login share its token
 * and go to the bank one after the other.
 */
public class LoginAccessManager {

    private static final ConcurrentMap<String, LoginAccess> ACCESSES = new ConcurrentHashMap<>(16);

    private LoginAccessManager() {
    }

    /**
     * The access of the current bank login, created on first use.
     */
    public static LoginAccess searchLock() {
        // The key is the tenant id and bank login id. computeIfAbsent gives every request of one
        // key the same instance. Entries are never removed.
        String key = RequestContextUtils.getCustomId() + "_" + RequestContextUtils.getRequestContext().getBankLoginID();
        return ACCESSES.computeIfAbsent(key, LoginAccess::new);
    }
}
