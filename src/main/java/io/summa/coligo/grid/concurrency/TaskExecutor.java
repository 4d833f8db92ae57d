/*
 * Runs tasks on a pool of worker threads fed by a queue, and reports busy while any task is queued
 * or running.
 */
package io.summa.coligo.grid.concurrency;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class TaskExecutor extends ThreadPoolExecutor {

	private TaskExecutor(int corePoolSize, int maximumPoolSize, BlockingQueue<Runnable> workQueue) {

		super(corePoolSize, maximumPoolSize, 0L, TimeUnit.MILLISECONDS, workQueue);

	}

	public boolean isBusy() {

		return getQueue().size() + getActiveCount() > 0;

	}

	public static TaskExecutor getNewInstance(int poolSize) {

		// poolSize must be at least 1, or ThreadPoolExecutor throws IllegalArgumentException; the
		// unbounded queue takes all overflow, so threads beyond poolSize are not started.
		return new TaskExecutor(poolSize, poolSize * 2, new LinkedBlockingQueue<>());

	}

}
