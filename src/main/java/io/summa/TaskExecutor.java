/*
 * Thread pool with no keep-alive time that idle threads use, built through one factory method.
 */
package io.summa;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TaskExecutor extends ThreadPoolExecutor {

    private TaskExecutor(int corePoolSize, int maximumPoolSize,
                          BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, workQueue);
    }

    /**
     * For 1, it creates one core thread and a maximum of 2 over an unbounded queue. The queue
     * never fills, so only the core thread runs and tasks run in order.
     */
    public static TaskExecutor getNewInstance(int corePoolSize) {
        return new TaskExecutor(corePoolSize, corePoolSize * 2, new LinkedBlockingQueue<Runnable>());
    }

}
