package kd.ebg.aqap.common.framework.lock;

/**
 * Callers pair lock() and release() on the same thread.
 */
public interface FEPAccess {
    /**
     * 加分布式锁
     */
    void lock();

    /**
     * 释放分布式锁
     */
    void release();

    /**
     * 获取当前锁是否空闲
     *
     * @return true 表示当前锁有空闲资源，false 表示当前锁正被占满
     */
    default boolean isFree() {
        // With no semaphore to check, the lock is always reported free.
        return true;
    }
}
