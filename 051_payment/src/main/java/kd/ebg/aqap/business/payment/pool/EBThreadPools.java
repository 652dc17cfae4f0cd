/*
 * Lazily creates and caches one fixed-size pool per customer and bank version, keyed by a name
 * built from both. computeIfAbsent on the ConcurrentHashMap makes concurrent first calls share a
 * single pool, and pools stay cached for the life of the class.
 */
package kd.ebg.aqap.business.payment.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 银企线程池：每个客户、每个银行版本一个境外业务线程池，第一次使用时创建
 */
public final class EBThreadPools {

    /**
     * 一个境外线程池的线程数：一次调度的几个处理器（如付款回执、MT940、MT942）可以同时执行
     */
    private static final int OVERSEA_POOL_SIZE = 4;

    private static final Map<String, ThreadPool> OVERSEA_POOLS = new ConcurrentHashMap<>(16);

    private EBThreadPools() {
    }

    /**
     * 客户、银行版本的境外业务线程池，同一客户和版本总是同一个线程池
     */
    public static ThreadPool getOverseaThreadPool(String customID, String bankVersionID) {
        // String concatenation turns a null id into the text "null" instead of failing.
        String name = "ebg-oversea-" + customID + "-" + bankVersionID;
        return OVERSEA_POOLS.computeIfAbsent(name, key -> ThreadPools.newFixedThreadPool(key, OVERSEA_POOL_SIZE));
    }
}
