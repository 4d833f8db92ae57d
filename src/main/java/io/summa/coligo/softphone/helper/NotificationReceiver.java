/*
 * Handles the broadcasts sent by notification action buttons: it looks up the call named in the
 * extras and answers, ends or rejects it through the Grid call manager. A broadcast with no
 * extras, an empty call id, or a call id the manager does not know is ignored.
 */
package io.summa.coligo.softphone.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridBroadcastReceiver;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.model.Call;

public class NotificationReceiver extends GridBroadcastReceiver {

    public static final String TAG = "NotificationReceiver";

    public static final String NOTIFICATION_CALL_END_CALL =
            "io.summa.coligo.softphone.intent.notification.end";
    public static final String NOTIFICATION_CALL_REJECT_CALL =
            "io.summa.coligo.softphone.intent.notification.reject";
    public static final String NOTIFICATION_CALL_ANSWER_CALL =
            "io.summa.coligo.softphone.intent.notification.answer";

    public static final String CALL_ID = "call_id";

    /**
     * The base receiver's onReceive runs before any early return, so it sees every broadcast,
     * including the ones this method then drops.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // Ensure call is valid (exists)
        String callId = extras.getString(CALL_ID);
        if (TextUtils.isEmpty(callId)) {
            return;
        }

        Call call = getGrid().getCallManager().getCall(callId);
        if (call == null) {
            return;
        }

        // An action string that matches none of the three constants has no effect.
        if (NOTIFICATION_CALL_ANSWER_CALL.equals(action)) {
            Log.d(TAG, "onReceive: answer call");
            getGrid().getCallManager().answerCall(call);
        }
        else if (NOTIFICATION_CALL_END_CALL.equals(action)) {
            Log.d(TAG, "onReceive: end call");
            getGrid().getCallManager().endCall(call);
        }
        else if (NOTIFICATION_CALL_REJECT_CALL.equals(action)) {
            Log.d(TAG, "onReceive: end call");
            getGrid().getCallManager().rejectCall(call);
        }
    }

    /**
     * Obtains the Grid instance from GridProvider, using the inherited context, each time it is
     * called.
     */
    private Grid getGrid() {
        return GridProvider.INSTANCE.obtain(context);
    }
}
