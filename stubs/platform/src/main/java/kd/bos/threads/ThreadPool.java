// Stand-in for the hosting platform's class kd.bos.threads.ThreadPool,
// written for this project (not the platform's code).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

/**
 * A pool of threads running submitted tasks.
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** Runs the task on one of the pool's threads. */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
