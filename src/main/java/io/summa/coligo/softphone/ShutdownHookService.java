package io.summa.coligo.softphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.softphone.helper.NotificationHelper;
import io.summa.coligo.softphone.util.ringingstrategy.RingingProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Started with the other background services by InitializationService. It does nothing while
 * running; its only job is onTaskRemoved, which the system calls when the user swipes the app's
 * task away. The call screens go with the task and App already drops the call notification when
 * CallActivity is destroyed, so calls left behind could no longer be controlled: they are ended
 * here (a call still ringing in is rejected), the ringtone is stopped and the call notification
 * removed. The Grid session itself stays up for incoming calls; LifecycleStatusManager schedules
 * its disconnect once no call is left.
 */
public class ShutdownHookService extends Service {

    private final String tag = ShutdownHookService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(tag, "onStartCommand");
        // Nothing is kept across a process restart, so there is nothing to restart for.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(tag, "onTaskRemoved");
        endCalls();
        try {
            RingingProvider.INSTANCE.get().stopRinging();
        } catch (IllegalStateException e) {
            Log.e(tag, e.getMessage(), e);
        }
        // 10 is the call notification id
        App.obtainNotificationHelper(getApplicationContext()).cancel(NotificationHelper.CALL_ID);
        super.onTaskRemoved(rootIntent);
    }

    private void endCalls() {
        final ICallManager callManager = GridProvider.INSTANCE.obtain(getApplicationContext()).getCallManager();
        final List<Call> calls = new ArrayList<>(callManager.getActiveCalls());
        calls.addAll(callManager.getInactiveCalls());
        for (Call call : calls) {
            Log.v(tag, "Ending call: " + call.getCallId());
            if (call.getCallDirection() == Call.CallDirection.INCOMING && call.getCallState() == CallState.RINGING) {
                callManager.rejectCall(call);
            } else {
                callManager.endCall(call);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
