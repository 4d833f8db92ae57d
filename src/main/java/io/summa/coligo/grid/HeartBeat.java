/*
 * Runs a heartbeat operation on a timer thread until it fails or is stopped, with at most one
 * timer at a time.
 */
package io.summa.coligo.grid;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

enum HeartBeat implements IHeartBeat {
    INSTANCE;

    private final String tag = HeartBeat.class.getSimpleName();
    /**
     * Milliseconds between runs, so 25000 gives a heartbeat every 25 seconds.
     */
    private long heartbeatInterval = 25000;
    private transient Timer heartbeatTimer;

    @Override
    public synchronized void startHeartBeat(final HeartbeatOperation operation) {
        Log.d(tag, "Start");

        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
            // A delay of 0 runs the first heartbeat immediately, and later runs follow with a
            // fixed delay.
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A false result cancels the timer from its own thread.
                    if (!operation.execute()) {
                        Log.w(tag, "Failed");
                        stopHeartBeat();
                    } else {
                        Log.v(tag, "Executed");
                    }
                }
            }, 0, heartbeatInterval);
        } else {
            Log.w(tag, "Already running");
        }
    }

    @Override
    public synchronized void stopHeartBeat() {
        Log.d(tag, "Stop");

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer.purge();
            // Cleared because a cancelled Timer cannot schedule again, and startHeartBeat creates
            // a new one only when this is null.
            heartbeatTimer = null;
        } else {
            Log.w(tag, "Already stopped");
        }
    }
}
