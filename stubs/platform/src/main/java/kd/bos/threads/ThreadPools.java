// Stand-in for the hosting platform's class kd.bos.threads.ThreadPools,
// written for this project (not the platform's code).
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates thread pools.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    /** A pool of {@code size} daemon threads named {@code name-1}, {@code name-2}, … */
    public static ThreadPool newFixedThreadPool(final String name, int size) {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        return new ThreadPool(Executors.newFixedThreadPool(size, factory));
    }
}
