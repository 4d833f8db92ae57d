/*
 * Keeps a service in the foreground while a call exists and keeps the call notification in step
 * with call events. A start intent carries a call id and a direction flag. onStartCommand looks
 * the call up, promotes the service with a notification built for it and, for incoming calls,
 * rings and opens a call screen. A listener subscribed in onCreate and removed in onDestroy sends
 * call manager events to handlers that repost the notification under the shared
 * NotificationHelper.CALL_ID, or that stop the service when a call ends. The static
 * isAppInForeground flag is set by process lifecycle callbacks and passed into every notification
 * build.
 */
package io.summa.coligo.softphone;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.call.CallListener;
import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.grid.model.Reason;
import io.summa.coligo.softphone.activity.CallActivity;
import io.summa.coligo.softphone.activity.IncomingCallActivity;
import io.summa.coligo.softphone.helper.NotificationHelper;
import io.summa.coligo.softphone.util.ringingstrategy.RingingProvider;

public class CallForegroundService extends Service implements LifecycleObserver {

    public static final String tag = "CallForegroundService";
    /**
     * Extra key for the call id, prefixed with the class's simple name, giving
     * "CallForegroundService.call_id".
     */
    public static final String CALL_ID = CallForegroundService.class.getSimpleName() + ".call_id";
    /**
     * Boolean extra where true marks an incoming call; onStartCommand reads a missing value as
     * false, so no ringing or call screen is started.
     */
    public static final String CALL_DIRECTION = CallForegroundService.class.getSimpleName()+ ".call_direction";

    /**
     * Static, so it is shared by every instance and read each time a notification is built; the
     * lifecycle observer updates it and cancelForegroundService resets it to false.
     */
    public static boolean isAppInForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribing here gives one subscription per service instance however many start commands
        // arrive; onDestroy removes the same listener object.
        getCallManager().subscribe(callListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getCallManager().unsubscribe(callListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(tag, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        // A sticky restart can deliver a null intent, and an intent without extras has no call id,
        // so both skip the foreground step and only log the error.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();

            /**
             * Setup listener for lifecycle events
             */
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            String callId = extras.getString(CALL_ID);
            boolean incoming = extras.getBoolean(CALL_DIRECTION, false);
            // If the call manager returns null, the null is passed on: the notification helper
            // receives it, and handleIncomingCall logs and returns before ringing.
            Call call = getCallManager().getCall(callId);

            NotificationCompat.Builder callNotificationBuilder = App.obtainNotificationHelper(getApplicationContext()).getCallNotification(call, isAppInForeground);
            // startForeground is called only when both the builder and the built notification are
            // non-null; otherwise the service keeps running without foreground status.
            if (callNotificationBuilder != null) {
                Notification callNotification = callNotificationBuilder.build();
                if (callNotification != null) {
                    // Uses the same id that generateCallNotification posts under and that
                    // cancelForegroundService cancels, so later updates replace this notification
                    // instead of adding new ones.
                    startForeground(NotificationHelper.CALL_ID, callNotification);
                }
            }

            if (incoming) {
                handleIncomingCall(call);
            }

            /**
             * START_STICKY - If this service's process is killed while it is started (after returning from onStartCommand()),
             * then leave it in the started state but don't retain this delivered intent. Later the system will try to
             * re-create the service. Because it is in the started state, it will guarantee to call onStartCommand() after
             * creating the new service instance; if there are not any pending start commands to be delivered to the service,
             * it will call onStartCommand() with a null intent object, so you must take care to check for this.
             * This mode makes sense for things that will be explicitly started and stopped to run for arbitrary periods of time,
             * such as a service performing background music playback.
             */
            return START_STICKY;
        }
        Log.e(tag, "onStartCommand: no extras passed");
        return START_STICKY;
    }

    /**
     * Stops ringing, drops foreground status and its notification, stops the service and cancels
     * the call notification, then detaches the lifecycle observer. A ringing failure is only
     * logged, so the rest of the teardown still runs. The flag is cleared because, with the
     * observer gone, nothing updates it until the next start command registers the observer again.
     */
    private void cancelForegroundService() {
        try {
            RingingProvider.INSTANCE.get().stopRinging();
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }
        stopForeground(true /* removeNotification */);
        stopSelf();
        App.obtainNotificationHelper(getApplicationContext()).cancel(NotificationHelper.CALL_ID);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        isAppInForeground = false;
    }

    private Grid getGrid() {
        return GridProvider.INSTANCE.obtain(getApplicationContext());
    }

    private ICallManager getCallManager() {
        return getGrid().getCallManager();
    }

    private void handleIncomingCall(Call call) {
        if (call == null) {
            Log.e(tag, "handleIncomingCall(): Call is null.");
            return;
        }

        try {
            RingingProvider.INSTANCE.get().ring();
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }

        Log.v(tag, String.format("Call [ INCOMING ][ %s ]", call.getCallId()));

        // Before the call screen opens, the connection is kept alive: an open connection starts
        // heartbeats and a closed one is reconnected.
        IConnectionManager connectionManager = getGrid().getConnectionManager();
        if (connectionManager.isConnected()) {
            Log.v(tag, "Starting HeartBeat");
            connectionManager.startHeartBeat();
        } else {
            Log.v(tag, "Reconnecting");
            connectionManager.reconnect();
        }

        generateCallNotification(call);

        // The count check protects the get(0) in firstCallState. Example: if getActiveCalls lists
        // an ESTABLISHED call first, CallActivity opens; if the list is empty or its first call is
        // in another state, IncomingCallActivity opens for this call's id.
        if (activeCallsCount() > 0 && firstCallState() == CallState.ESTABLISHED) {
            Intent intent = new Intent(this, CallActivity.class);
            // Needed because the activity is started from a service context rather than from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, IncomingCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(IncomingCallActivity.CALL_ID, call.getCallId());
            startActivity(intent);
        }
    }

    private CallState firstCallState() {
        return getCallManager().getActiveCalls().get(0).getCallState();
    }

    private int activeCallsCount() {
        return getCallManager().getActiveCalls().size();
    }

    /**
     * Ringing stops before the null check, so even a null call silences the ringer.
     */
    private void handleAnsweredCall(Call call) {
        try {
            RingingProvider.INSTANCE.get().stopRinging();
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }

        if (call == null) {
            Log.e(tag, "handleAnsweredCall(): Call is null.");
            return;
        }

        Log.v(tag, String.format("Call [ ANSWERED ][ %s ]", call.getCallId()));

        generateCallNotification(call);
    }

    /**
     * The teardown runs first and cancels the notification, then a notification is posted again
     * for each call still listed as active. All of them share NotificationHelper.CALL_ID, so the
     * last call in the list is the one left showing.
     */
    private void handleEndedCall() {
        Log.v(tag, "Call [ ENDED ]");

        cancelForegroundService();

        for (Call activeCall : getCallManager().getActiveCalls()) {
            generateCallNotification(activeCall);
        }
    }

    private void handleInitiatedCall(Call call) {
        if (call == null) {
            Log.e(tag, "handleInitiatedCall(): Call is null.");
            return;
        }

        Log.v(tag, String.format("Call [ INITIATED ][ %s ]", call.getCallId()));

        generateCallNotification(call);
    }

    private void handleRingingCall(Call call) {
        if (call == null) {
            Log.e(tag, "handleRingingCall(): Call is null.");
            return;
        }

        Log.v(tag, String.format("Call [ RINGING ][ %s ]", call.getCallId()));

        generateCallNotification(call);
    }

    /**
     * Reposts each active call's notification in turn under the same id, so the last call in the
     * list ends up displayed.
     */
    private void handleToggleCall() {
        Log.v(tag, "Call [ TOGGLE ][ %s ]");

        for (Call activeCall : getCallManager().getActiveCalls()) {
            generateCallNotification(activeCall);
        }
    }

    /**
     * Builds with the current value of the foreground flag and posts under CALL_ID, replacing
     * whatever call notification is currently shown.
     */
    private void generateCallNotification(Call call) {
        NotificationHelper helper = App.obtainNotificationHelper(getApplicationContext());
        NotificationCompat.Builder notification = helper.getCallNotification(call, isAppInForeground);
        helper.notify(NotificationHelper.CALL_ID, notification);
    }

    /**
     * These are process-wide events, received only while the observer added in onStartCommand
     * stays registered.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // app moved to foreground
        isAppInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // app moved to background
        isAppInForeground = false;
    }

    /**
     * Each event goes to one handler; onEndCall ignores both the call and the reason, so the end
     * of any call stops the service.
     */
    private final CallListener callListener = new CallListenerAdapter() {
        @Override
        public void onCallInitiated(Call call) {
            handleInitiatedCall(call);
        }

        @Override
        public void onCallIncoming(Call call) {
            handleIncomingCall(call);
        }


        @Override
        public void onEndCall(Call call, Reason reason) {
            handleEndedCall();
        }

        @Override
        public void onRinging(Call call) {
            handleRingingCall(call);
        }

        @Override
        public void onAnswered(Call call) {
            handleAnsweredCall(call);
        }

        @Override
        public void onActiveCallToggle() {
            handleToggleCall();
        }

    };

    /**
     * Start-only service: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
