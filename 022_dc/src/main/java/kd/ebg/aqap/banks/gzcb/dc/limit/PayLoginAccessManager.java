/*
 * Hands out one PayLoginAccess per tenant and bank login, kept in a static map for the life of the
 * class.
 */
package kd.ebg.aqap.banks.gzcb.dc.limit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.ebg.aqap.common.framework.context.RequestContextUtils;

/**
 * 按银行登录管理访问票：同一租户同一银行登录共用一个 PayLoginAccess，使其请求依次进行
 */
public class PayLoginAccessManager {

    private static final ConcurrentMap<String, PayLoginAccess> ACCESSES = new ConcurrentHashMap<>(16);

    private PayLoginAccessManager() {
    }

    /**
     * 取当前银行登录的访问票，没有时新建
     */
    public static PayLoginAccess searchLock() {
        String key = RequestContextUtils.getCustomId() + "_" + RequestContextUtils.getRequestContext().getBankLoginID();
        // computeIfAbsent creates at most one ticket per key, even under concurrent calls, and
        // passes the key to the constructor.
        return ACCESSES.computeIfAbsent(key, PayLoginAccess::new);
    }
}
