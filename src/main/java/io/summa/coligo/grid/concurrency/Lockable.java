package io.summa.coligo.grid.concurrency;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lets one thread wait until another calls unlock() or the timeout passes; it is a wait/signal
 * pair, not a mutex held across calls.
 */
public abstract class Lockable {

	private final ReentrantLock lock;

	private final Condition condition;

	private String tag;

	{
		lock = new ReentrantLock();
		condition = lock.newCondition();
		tag = Lockable.class.getSimpleName();
	}

	/**
	 * Locks the instance
	 *
	 * @param timeout  value
	 * @param isInSec  indicates whether the timeout parameter should be treated as milliseconds or seconds
	 */
	protected void lock(int timeout, boolean isInSec) {

		Log.v(tag, "Lock [ ON ][ START ]");

		// The lock must be held to await, or the condition throws IllegalMonitorStateException;
		// await releases it while waiting so unlock() can get in.
		lock.lock();

		try {

			TimeUnit timeUnit = isInSec ? TimeUnit.SECONDS : TimeUnit.MILLISECONDS;

			// Returns on a signal, the timeout or a spurious wakeup; the boolean result is
			// ignored, so callers cannot tell which. A signal sent before this point is not
			// remembered.
			condition.await(timeout, timeUnit);

		} catch (Exception e) {

			// An interrupt also ends the wait here and is only logged.
			Log.e(tag, "Lock failed: " + e);

		} finally {
			lock.unlock();
		}

		Log.v(tag, "Lock [ ON ][ END ]");

	}

	/**
	 * Performs the unlock operation
	 */
	protected void unlock() {

		Log.v(tag, "Lock [ OFF ][ START ]");

		// signal() also requires the lock; it wakes at most one waiting thread, and none if no
		// thread is waiting yet.
		lock.lock();

		try {
			condition.signal();
		} finally {
			lock.unlock();
		}

		Log.v(tag, "Lock [ OFF ][ END ]");

	}

}
