/*
 * Tracks whether the whole app is in the foreground or background, and schedules a disconnect
 * broadcast when the app stays in the background. On ON_STOP with no active or inactive calls, a
 * task broadcasts the disconnect action after 30 seconds. With calls running the app is only
 * marked as backgrounded, and the end of a call repeats the stop handling. On ON_START any pending
 * task is cancelled, and the connection is restarted when it is down or the app was away at least
 * a minute.
 */
package io.summa.coligo.grid;

import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.lifecycle.ILifecycleStatusManager;
import io.summa.coligo.grid.lifecycle.LifecycleStatusListener;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.Reason;

import java.security.GeneralSecurityException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LifecycleStatusManager extends GridConnectedManager<LifecycleStatusListener, LifecycleStatusManager.LifecycleStatus>
        implements ILifecycleStatusManager, LifecycleObserver {

    public static final String BROADCAST_ACTION_SCHEDULED_DISCONNECT = "BROADCAST_ACTION_SCHEDULED_DISCONNECT";

    private final AtomicBoolean isInBackground = new AtomicBoolean();
    private final String TAG = LifecycleStatusManager.class.getSimpleName();
    /**
     * A single thread for the delayed disconnect broadcast; future holds the last task scheduled
     * on it.
     */
    private final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(1);

    private Future<?> future;
    /**
     * Wall-clock milliseconds when the call-free background period began; reset to 0 on start.
     */
    private long mBackgroundStarted;

    private final CallListenerAdapter mCallListener = new CallListenerAdapter() {
        @Override
        public void onEndCall(Call call, Reason reason) {
            super.onEndCall(call, reason);

            // Clears the flag first because onStop returns early while it is set. The rerun can
            // then schedule the disconnect if no calls remain.
            if (isInBackground.compareAndSet(true, false)) {
                onStop();
            }
        }
    };

    private final Runnable scheduledDisconnect = new Runnable() {
        @Override
        public void run() {
            // Set when onStart cancels the task with cancel(true) while it is running.
            if (Thread.currentThread().isInterrupted()) {
                Log.w(TAG, "run() called: THREAD IS INTERRUPTED");
                return;
            }

            // A return to the foreground clears this flag, so the broadcast is skipped if the
            // cancel came too late to stop run.
            if (isInBackground.get()) {
                Log.d(TAG, "run() called: BROADCAST");

                final Intent intent = new Intent(BROADCAST_ACTION_SCHEDULED_DISCONNECT);
                grid.getContext().sendBroadcast(intent);
            } else {
                Log.w(TAG, "run() called: BROADCAST SKIPPED");
            }
        }
    };

    LifecycleStatusManager() {
        // Observes the process-level lifecycle, so ON_START and ON_STOP fire for the app as a
        // whole rather than for each Activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        Log.d(TAG, "appInBackground() called");

        onStop();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        Log.d(TAG, "appInForeground() called");

        onStart();
    }

    public boolean isAppInBackground() {
        return isInBackground.get();
    }

    @Override
    public void registerGridController(final Grid grid) throws GeneralSecurityException {
        super.registerGridController(grid);
        this.grid.getCallManagerInternal().subscribeInternal(mCallListener);
    }

    private void onStart() {
        Log.d(TAG, "onStart() called");
        isInBackground.set(false);

        // future is null when the last stop happened during a call, or when a start already
        // handled it, so no reconnect is attempted then.
        if (future != null) {
            Log.d(TAG, "Thread: ALIVE");

            if (!future.isDone()) {
                Log.d(TAG, "Thread: START INTERRUPTED");
                future.cancel(true);
            }

            // Example: back after 45 s, the task has already run but 45 < 60, so a reconnect
            // happens only if the state is DISCONNECTED or ERROR. Back after 70 s, it always
            // reconnects.
            if (grid.getConnectionManagerInternal().getConnectionState() == ConnectionManager.ConnState.DISCONNECTED
                    || grid.getConnectionManagerInternal().getConnectionState() == ConnectionManager.ConnState.ERROR
                    || hasMinutePassed()) {
                Log.d(TAG, "Thread: RECONNECT");
                grid.getConnectionManagerInternal().reconnect();
            }

            mBackgroundStarted = 0;
            future = null;
        } else {
            Log.w(TAG, "Thread: NOTHING SCHEDULED, " + this);
        }
    }

    private void onStop() {
        Log.d(TAG, "onStop() called");

        if (isInBackground.get()) {
            Log.v(TAG, "Already in background");
            return;
        }

        isInBackground.set(true);

        // Active and inactive calls both block scheduling.
        if (grid.getCallManagerInternal().getActiveCalls().isEmpty()
                && grid.getCallManagerInternal().getInactiveCalls().isEmpty()) {
            Log.d(TAG, "STOP: CALLS NOT RUNNING");

            mBackgroundStarted = System.currentTimeMillis();

            if (future != null) {
                Log.d(TAG, "Thread: ALIVE (2)");

                // Cancels an earlier pending task so that at most one disconnect is queued.
                if (!future.isDone()) {
                    Log.d(TAG, "Thread: START INTERRUPTED (2)");
                    future.cancel(true);
                }
            }

            Log.d(TAG, "Thread: SCHEDULE, " + this);

            future = SCHEDULER.schedule(scheduledDisconnect, 30000, TimeUnit.MILLISECONDS);
        } else {
            Log.d(TAG, "STOP [ CALLS RUNNING ]");
        }
    }

    @Override
    protected void notifyObservers(final LifecycleStatus event, final Object... params) {
        // Maps each status to its listener method for every public subscriber;
        // notifyInternalObservers does the same for the internal subscribers.
        for (final LifecycleStatusListener listener : mSubscriberList) {
            switch (event) {
                case BACKGROUND:
                    listener.inBackground();
                    break;
                case FOREGROUND:
                    listener.inForeground();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(final LifecycleStatus event, final Object... params) {
        for (final LifecycleStatusListener listener : mSubscriberInternalList) {
            switch (event) {
                case BACKGROUND:
                    listener.inBackground();
                    break;
                case FOREGROUND:
                    listener.inForeground();
                    break;
                default:
                    break;
            }
        }
    }

    enum LifecycleStatus {
        // App is in background.
        BACKGROUND,
        // App is in foreground.
        FOREGROUND,
    }

    private boolean hasMinutePassed() {
        long now = System.currentTimeMillis();

        // Integer division truncates, so 59,999 ms gives 59 and returns false, while 60,000 ms
        // gives 60 and returns true.
        long diff = (now - mBackgroundStarted) / 1000;

        return diff >= 60;
    }
}
