/*
 * Caps how many bank calls run at once for one front-end machine. Each call builds a key from the
 * thread context's customer and bank login IDs, reuses or creates one FEPAccess for that key, and
 * holds it around the supplied call. The context must therefore be open on the thread before call.
 */
package kd.ebg.aqap.mservice.biz;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.lock.DistributedFepAccess;
import kd.ebg.aqap.common.framework.lock.FEPAccess;

/**
 * 前置机并发锁：同一前置机同时访问银行的请求数不超过其并发锁数量（leaseNum）
 */
final class FepLock {
    /**
     * Holds one access object per key for the life of the class. computeIfAbsent gives every
     * thread with the same key the same object.
     */
    private static final Map<String, FEPAccess> ACCESSES = new ConcurrentHashMap<>(16);

    private FepLock() {
    }

    /**
     * 持有当前前置机的锁执行一次银行调用
     */
    static <T> T call(Supplier<T> bankCall) {
        EBContext context = EBContext.getContext();
        // Customer T1 with bank login L1 gives the key fep_T1_L1. A null ID is joined into the key
        // as the text null.
        String key = "fep_" + context.getCustomID() + "_" + context.getBankLoginID();
        // leaseNum is read only when a key is first seen. Later calls reuse the stored object with
        // that first count.
        FEPAccess access = ACCESSES.computeIfAbsent(key, k -> new DistributedFepAccess(k, leaseNum()));
        access.lock();
        try {
            return bankCall.get();
        } finally {
            access.release();
        }
    }

    private static int leaseNum() {
        String leaseNum = RequestContextUtils.getBankParameterValue("leaseNum");
        // A missing or blank parameter gives 1, and " 3 " gives 3. Text that is not a number
        // throws NumberFormatException.
        return leaseNum == null || leaseNum.trim().isEmpty() ? 1 : Integer.parseInt(leaseNum.trim());
    }
}
