// Stand-in for the hosting platform's class kd.bos.dlock.DLock,
// written for this project (not the platform's code).
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A named lock, held within this JVM: every DLock created with the same key shares one
 * ReentrantLock.
 */
public class DLock {

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<String, ReentrantLock>();

    private final String key;
    private final String description;
    private final ReentrantLock lock;
    private int holds;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
        ReentrantLock created = new ReentrantLock();
        ReentrantLock existing = LOCKS.putIfAbsent(key, created);
        this.lock = existing != null ? existing : created;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Takes the lock if no other thread holds it; returns whether it was taken. */
    public synchronized boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    /** Releases one hold taken through this DLock by this thread; does nothing otherwise. */
    public synchronized void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return "DLock[" + key + ", " + description + "]";
    }
}
