/*
 * Listens for system phone call state broadcasts and reports each change to internal observers
 * only, as a pair of TelephonyManager call states: previous and new. The constructor registers the
 * receiver. Each broadcast's state string is mapped to an int and compared with the last state,
 * and unchanged states are dropped. The last state is static, so all instances share it.
 */
package io.summa.coligo.grid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class PhoneStateManager extends BaseManager<PhoneStateManager.PhoneStateListener, PhoneStateManager.PhoneStateEvent> {

    /**
     * Starts at 0, which is CALL_STATE_IDLE, so an IDLE broadcast before any other state change is
     * not reported.
     */
    private static int lastState;
    private static final String TAG = PhoneStateManager.class.getSimpleName();

    /**
     * The receiver is registered on the given context when the manager is built; from then on,
     * every phone state broadcast goes through onStateReceived.
     */
    public PhoneStateManager(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStateReceived(context, intent);
            }
        }, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    /**
     * Public observers receive nothing; phone state changes go only to internal subscribers.
     */
    @Override
    protected void notifyObservers(PhoneStateEvent event, Object... objects) {

    }

    @Override
    public void notifyInternalObservers(PhoneStateEvent event, Object... objects) {
        Log.d(TAG, "notifyInternalObservers() called");
        for (PhoneStateListener listener : mSubscriberInternalList) {
            if (event == PhoneStateEvent.PHONE_STATE_EVENT) {
                // objects holds the previous and the new state as boxed ints, in that order, as
                // passed by onStateReceived.
                int previousState = (int) objects[0];
                int newState = (int) objects[1];
                listener.onPhoneStateChanged(previousState, newState);
            }
        }
    }

    private void onStateReceived(Context context, Intent intent) {
        Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
        int state = 0;
        // A null intent or missing extras ends without notifying anyone and without changing
        // lastState; an empty state string does the same.
        if (intent != null && intent.getExtras() != null) {
            final String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            if (TextUtils.isEmpty(stateStr)) return;

            // A state string that matches none of the three constants leaves state at 0, so it is
            // handled as IDLE.
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
                Log.d(TAG, "onReceive() called with: state = [ TelephonyManager.EXTRA_STATE_IDLE");
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
                Log.d(TAG, "onReceive() called with: state = [ TelephonyManager.EXTRA_STATE_OFFHOOK ]");
            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
                Log.d(TAG, "onReceive() called with: state = [ TelephonyManager.EXTRA_STATE_RINGING ]");
            }

            // Example: with lastState at IDLE (0), a RINGING broadcast gives state 1, so observers
            // get (0, 1) and lastState becomes 1. A repeated RINGING broadcast is then dropped
            // here.
            if (state == lastState) {
                return;
            }
            notifyInternalObservers(PhoneStateEvent.PHONE_STATE_EVENT, lastState, state);
            lastState = state;
        }
    }

    protected enum PhoneStateEvent {
        PHONE_STATE_EVENT
    }

    public interface PhoneStateListener {
        void onPhoneStateChanged(int previousState, int newState);
    }

}
