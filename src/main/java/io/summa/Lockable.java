/*
 * Lets a subclass block one thread until another thread calls unlock or a timeout in seconds
 * passes, using a ReentrantLock and its Condition. lock returns true when signalled in time, and
 * false on timeout or on an exception while waiting.
 */
package io.summa;

import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

abstract class Lockable {

    private String tag = this.getClass().getSimpleName();

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    protected boolean lock(int timeout) {
        Log.v(tag, "Lock [ ON ][ START ]");
        lock.lock();
        boolean isTimedOut = false;
        try {
            isTimedOut = condition.await(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(tag, "Lock failed: " + e);
        } finally {
            lock.unlock();
        }
        Log.v(tag, "Lock [ ON ][ END ]");
        return isTimedOut;
    }

    protected void unlock() {
        Log.v(tag, "Lock [ OFF ][ START ]");
        lock.lock();
        try {
            // signal wakes one waiting thread; if no thread is waiting, the signal is not kept for
            // a later lock.
            condition.signal();
        } finally {
            lock.unlock();
        }
        Log.v(tag, "Lock [ OFF ][ END ]");
    }
}
