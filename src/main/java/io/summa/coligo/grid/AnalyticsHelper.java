/*
 * Reports Firebase Analytics events and Crashlytics exceptions about whether calls announced by
 * push later arrived. On a sopho join, each stored push entry is checked against the session ids
 * in the join response and logged as arrived, not arrived or not connected, and then all stored
 * entries are cleared. On an alerter join, the first reported call is used to flag the case where
 * the alerter lists a call, the call manager has no active call and isWithSoftphone is true. Both
 * methods get the grid from GridProvider.
 */
package io.summa.coligo.grid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.model.alerter.AlerterCall;
import io.summa.coligo.grid.phoenix.Envelope;

import java.util.Map;
import java.util.Set;

public class AnalyticsHelper {

    /**
     * An unmatched push younger than this counts as not arrived; one at or above this age counts
     * as not connected.
     */
    private static final long TIME_LIMIT_FOR_RECEIVING_CALL = 5000; // in milliseconds
    private static final String tag = "AnalyticsHelper";

    /**
     * Each preference entry is split on the underscore into a push id and a push time in
     * milliseconds. Example: entry abc_10000 with no matching session id, checked at time 13000,
     * is 3000 ms old and logged as not arrived; checked at 16000, it is 6000 ms old and logged as
     * not connected.
     */
    public static void performCallMetricOnSophoJoin(Envelope message) {
        Grid grid = GridProvider.INSTANCE.obtain(null);
        SharedPreferencesManagerImpl sharedPreferencesManagerInternal = grid.getSharedPreferencesManagerInternal();
        Set<String> callFromPushPreference = sharedPreferencesManagerInternal.getCallFromPushPreference();
        // A missing response leaves this null, and then every stored push is treated as unmatched.
        ArrayNode callMatchedList = (ArrayNode) message.getPayload().get("response");

        // each entry is "<pushId>_<pushTime>"
        for (String pushData : callFromPushPreference) {
            String[] pushDataArray = pushData.split("_");
            String pushId = pushDataArray[0];
            long pushTime = Long.parseLong(pushDataArray[1]);
            Log.w(tag, "performCallMetric pushId: " + pushId + ", pushTime: " + pushTime + ", currentTime: " + System.currentTimeMillis());
            boolean pushIsMatched = false;
            if (callMatchedList != null) {
                // check pushId matches the list of sessionIds
                for (JsonNode callSessionId : callMatchedList) {
                    // The loop keeps going after a match, but any single equal session id is
                    // enough to mark the push as matched.
                    if (pushId.equals(callSessionId.textValue())) {
                        pushIsMatched = true;
                    }
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("call_id", pushId);

            // Entries skipped here for lack of a context are still removed by the reset after the
            // loop, so their metric is lost.
            if (grid.getContext() == null) {
                Log.e(tag, "performCallMetric: context null ");
                continue;
            }

            if (pushIsMatched) {
                Log.i(tag, "performCallMetric: matched - " + pushId);
                // calls was matched with sessionId
                FirebaseAnalytics.getInstance(grid.getContext()).logEvent("sopho_arrived_after_push", bundle);
            } else {
                Log.w(tag, "performCallMetric: not matched - " + pushId);
                // call did not arrive or not connected in a specific amount of time
                if (System.currentTimeMillis() - pushTime < TIME_LIMIT_FOR_RECEIVING_CALL) {
                    Log.w(tag, "performCallMetric: not arrived - " + pushId);
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("sopho_did_not_arrive_after_push"));
                    FirebaseAnalytics.getInstance(grid.getContext()).logEvent("sopho_did_not_arrive_after_push", bundle);
                } else {
                    Log.w(tag, "performCallMetric: not connected - " + pushId);
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("sopho_did_not_connect_after_push"));
                    FirebaseAnalytics.getInstance(grid.getContext()).logEvent("sopho_did_not_connect_after_push", bundle);
                }
            }
        }
        // clear calls from push preferences after metrics was collected
        sharedPreferencesManagerInternal.resetCallFromPushPreference();
    }

    /**
     * Only the first entry in the map's iteration order is examined, and an empty map does
     * nothing. A call with no metas is reported with an empty session id.
     */
    public static void performCallMetricOnAlerterJoin(Context context, Map<String, AlerterCall> callList) {
        Grid grid = GridProvider.INSTANCE.obtain(context);
        if (callList.size() > 0) {
            // select the first call
            AlerterCall alerterCall = null;
            for (String callId : callList.keySet()) {
                alerterCall = callList.get(callId);
                break;
            }
            if (alerterCall != null) {
                // select the first meta
                String sessionId = "";
                if (alerterCall.getMetas().size() > 0) {
                    sessionId = alerterCall.getMetas().get(0).getSessionId();
                }
                Bundle bundle = new Bundle();
                bundle.putString("session_id", sessionId);

                // call is known to alerter but there is no active softphone call
                if (grid.getCallManager().getActiveCalls().size() == 0) {
                    Log.w(tag, "performCallMetricOnAlerterJoin: sopho failed to register call, alerter succeeded");
                    if (grid.getCallManager().isWithSoftphone()) {
                        // softphone is in use but did not register the call
                        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("sopho_arrived_on_alerter_only"));
                        FirebaseAnalytics.getInstance(context).logEvent("sopho_arrived_on_alerter_only", bundle);
                    }
                }
            }
        }
    }
}
