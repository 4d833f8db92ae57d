/*
 * Builds a thread pool with poolSize core threads and an unbounded queue. Tasks that arrive while
 * all core threads are busy wait in the queue, so the pool never grows toward its maximum of twice
 * that size.
 */
package io.summa.coligo.statusreporter.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates {@link ThreadPoolExecutor} control.
 */
public class TaskExecutor extends ThreadPoolExecutor {
  private TaskExecutor(final int corePoolSize,
      final int maximumPoolSize,
      final BlockingQueue<Runnable> queue) {
    super(corePoolSize, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, queue);
  }

  public static TaskExecutor getNewInstance(final int poolSize) {
    return new TaskExecutor(poolSize, poolSize * 2, new LinkedBlockingQueue<Runnable>());
  }
}
