/*
 * Runs submitted Runnables on a pool of worker threads sized to the device's processor count,
 * shared through one lazily created instance. Tasks wait in an unbounded LinkedBlockingQueue while
 * every thread is busy.
 */
package io.summa.coligo.grid;

import io.summa.coligo.grid.concurrency.IThreadManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadManager implements IThreadManager {

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int KEEP_ALIVE_TIME = 1;
    private static int NUMBER_OF_CORES = 0;
    private final BlockingQueue<Runnable> mDecodeWorkQueue;
    private static ThreadPoolExecutor mDecodeThreadPool;
    private static ThreadManager mThreadManagerInstance = null;

    static ThreadManager getThreadManager() {
        // The instance is created on the first call and returned on every later one.
        if (mThreadManagerInstance == null) {
            mThreadManagerInstance = new ThreadManager();
        }
        return mThreadManagerInstance;
    }

    private ThreadManager() {

        // With 4 available processors, for example, both the core and maximum pool sizes are 4.
        NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // Instantiates the queue of Runnables as a LinkedBlockingQueue
        mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();


        // Core and maximum sizes are equal, and core threads do not time out by default, so the
        // one-second keep-alive has no effect.
        mDecodeThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,       // Initial pool size
                NUMBER_OF_CORES,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mDecodeWorkQueue);
    }

    @Override
    public void execute(final Runnable runnable) {
        mDecodeThreadPool.execute(runnable);
    }
}
