/*
 * Keeps a local mirror of the alerter channel's calls and devices and sends call-control commands
 * back over that channel. A join delivers the full state, which onJoin passes to callFullEvent to
 * replace both maps and update the mobile-device preferences. After that, the call_diff and
 * device_diff handlers returned by getListenerMap apply incremental leaves and joins, or adds and
 * removes, to those same maps. Lookups such as getAlerterCallControlById read the mirrored call
 * map. Each command method pushes a named event with a JSON body built by AlerterMapper, logs the
 * outcome and forwards it to an optional callback.
 */
package io.summa.coligo.grid;

import android.content.Context;
import android.util.Log;

import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.call.alerter.AlerterCallListener;
import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.mapper.AlerterCallDiffPayloadMapper;
import io.summa.coligo.grid.mapper.AlerterCallListPayloadMapper;
import io.summa.coligo.grid.mapper.AlerterDeviceDiffPayloadMapper;
import io.summa.coligo.grid.mapper.AlerterMapper;
import io.summa.coligo.grid.model.alerter.AlerterCall;
import io.summa.coligo.grid.model.alerter.AlerterCallDiffPayload;
import io.summa.coligo.grid.model.alerter.AlerterCallListPayload;
import io.summa.coligo.grid.model.alerter.AlerterCallMeta;
import io.summa.coligo.grid.model.alerter.AlerterCallState;
import io.summa.coligo.grid.model.alerter.AlerterDevice;
import io.summa.coligo.grid.model.alerter.AlerterDeviceDiffPayload;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AlerterManager extends GridConnectedManager<AlerterCallListener, AlerterManager.AlerterEvent> implements ChannelStackListener {

    /**
     * Event names of the incremental notifications; getListenerMap registers the diff handlers
     * under these keys.
     */
    private static final String NOTIF_CALL_DIFF = "call_diff";
    private static final String NOTIF_DEVICE_DIFF = "device_diff";
    private final String TAG = AlerterManager.class.getSimpleName();

    private Context context;

    /**
     * Maps device id to device. It starts empty, is replaced wholesale on each join and is then
     * edited in place by device diffs.
     */
    private Map<String,AlerterDevice> deviceList;
    /**
     * Maps call rc_id to call, with the same lifecycle as deviceList: replaced on join, then
     * edited by call diffs; getCallList hands out this same map.
     */
    private Map<String,AlerterCall> callList;

    private Map<String,AlerterCallControl> alerterCallControlList;

    /**
     * Both maps start empty, so lookups and diffs that arrive before the first join work on empty
     * maps rather than on null.
     */
    public AlerterManager(Context context){
        deviceList = new HashMap<>();
        callList = new HashMap<>();
        this.context = context;
    }

    /**
     * A join carries the complete call and device state, so it is handled as a full refresh, not
     * as a diff.
     */
    @Override
    public void onJoin(Envelope message) {
        Log.d(TAG, "onJoin() called with: envelope = [" + message + "]");
        callFullEvent(message);
    }

    @Override
    public void onError(GridError gridError) {

    }

    /**
     * Builds a new map on every call that pairs the call_diff and device_diff event names with
     * their handlers; changing the returned map has no effect on the manager.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put(NOTIF_CALL_DIFF,mCallDiffListener);
        listenerMap.put(NOTIF_DEVICE_DIFF,mDeviceDiffListener);
        return listenerMap;
    }

    /**
     * Returns a map of active devices based on their id.
     * @return Map(id/AlerterDevice)
     */
    protected Map<String,AlerterDevice> getDeviceList() {
        // Shallow copy: callers can add or remove entries without touching the internal map, but
        // the AlerterDevice values are the same objects.
        Map<String,AlerterDevice> clone = new HashMap<>();

        for(Map.Entry<String,AlerterDevice> entry : deviceList.entrySet()) {
            clone.put(entry.getKey(),entry.getValue());
        }

        return clone;
    }

    /**
     * Returns a map of active calls based on its rc_id.
     * @return Map(rc_id/AlerterCall)
     */
    protected Map<String,AlerterCall> getCallList() {
        // Unlike getDeviceList, this returns the internal map itself, so callers see later diffs
        // and any change they make alters the manager's state.
        return callList;
    }

    /**
     * Returns a complex AlerterCallControl object, which contains all
     * necessary field to update a call state etc., by finding the first call
     * whose meta has the session id callId.
     * @param callId session id of the call
     * @return AlerterCallControl object or null, when call was not found
     */
    protected AlerterCallControl getAlerterCallControlById(String callId) {
        // Scans every meta of every call until one has the given session id, then copies its
        // fields and the call's key into a fresh object. The search follows the call map's
        // iteration order, so if two calls share a session id, which one wins is not fixed.
        // Returns null when nothing matches, including when the map is empty.
        AlerterCallControl alerterCallControl = null;

        // map iteration
        for(Map.Entry<String,AlerterCall> entry : callList.entrySet()) {
            // iterate over metas in current call
            for(AlerterCallMeta meta : entry.getValue().getMetas()) {
                // if found
                if(meta.getSessionId().equals(callId)) {
                    // build a complex object for later use
                    alerterCallControl = new AlerterCallControl();
                    alerterCallControl.setRcId(entry.getKey());
                    alerterCallControl.setChannelUuid(meta.getChannelUuid());
                    alerterCallControl.setSessionId(meta.getSessionId());
                    alerterCallControl.setState(meta.getState());
                    alerterCallControl.setActiveUri(meta.getActiveUri());
                    alerterCallControl.setCtype(meta.getcType());
                    alerterCallControl.setStart(meta.getStart());
                    alerterCallControl.setPhxRef(meta.getPhxRef());
                    return alerterCallControl;
                }
            }
        }

        return alerterCallControl;
    }

    /**
     * Decodes the payload of a call_diff envelope and applies it to callList.
     */
    private IMessageCallback mCallDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "mCallDiffListener onMessage() called with: envelope = [" + envelope + "]");
            AlerterCallDiffPayload payload = AlerterCallDiffPayloadMapper.MAP.fromJson(envelope.getPayload());
            callDiffEvent(payload);
        }
    };


    /**
     * Decodes the payload of a device_diff envelope and applies it to deviceList.
     */
    private IMessageCallback mDeviceDiffListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "mDeviceDiffListener onMessage() called with: envelope = [" + envelope + "]");
            AlerterDeviceDiffPayload payload = AlerterDeviceDiffPayloadMapper.MAP.fromJson(envelope.getPayload());
            deviceDiffEvent(payload);
        }
    };

    /**
     * Replaces both maps with the ones in the full payload, stores whether any device is mobile,
     * and derives the override flag from that. Trace: with no mobile device, PREF_MOBILE_DEVICE is
     * false and the override is true. With a mobile device and override false, the override is
     * written as false. With a mobile device and override already true, the method returns early
     * and the override stays true. A GeneralSecurityException is only logged; the maps stay
     * replaced, and if writing the mobile flag throws, the override is left untouched.
     */
    private void callFullEvent(Envelope envelope) {
        AlerterCallListPayload payload = AlerterCallListPayloadMapper.MAP.fromJson(envelope.getPayload());
        deviceList = payload.getDeviceList();
        callList = payload.getCallList();

        boolean mobileDeviceAvailable = isMobileDeviceAvailable(deviceList);

        try {
            grid.getSharedPreferencesManagerInternal()
                    .setSharedPreference(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE, mobileDeviceAvailable);

            if (mobileDeviceAvailable && grid.getSharedPreferencesManagerInternal()
                    .getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE_OVERRIDE, false)) {
                // mobile device available and override already set: keep it
                return;
            } else {
                // override is set exactly when alerter reports no mobile device
                grid.getSharedPreferencesManagerInternal()
                        .setSharedPreference(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE_OVERRIDE, !mobileDeviceAvailable);
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Leaves are applied before joins, so a call that is both cleared and rejoined in one diff
     * ends up present with the joined value.
     */
    private void callDiffEvent(AlerterCallDiffPayload payload) {

        Map<String,AlerterCall> logList = payload.getLeaves();

        Log.d(TAG,"callDiffEvent: call leaves: "+logList.size()+", call joins: "+payload.getJoins().size());

        // refresh callList based on call logs
        // if state of the meta in the call is CLEARED,
        // it means the call has ended.
        for(Map.Entry<String,AlerterCall> entry : logList.entrySet()) {
            AlerterCall call = entry.getValue();
            // A leave removes the call only when at least one of its metas is CLEARED. A leave
            // with no metas, or with only other states, keeps the call in the map. Several cleared
            // metas just repeat a remove that has no further effect.
            if(!call.getMetas().isEmpty()) {
                for(AlerterCallMeta meta : call.getMetas()) {
                    if(meta.getState().equals(AlerterCallState.CLEARED)) {
                        callList.remove(entry.getKey());
                    }
                }
            }
        }

        // Joins insert or overwrite by rc_id. A joined call with no metas is ignored, so it
        // neither adds a new entry nor replaces an existing one.
        for(Map.Entry<String,AlerterCall> entry : payload.getJoins().entrySet()) {
            if(!entry.getValue().getMetas().isEmpty()) {
                callList.put(entry.getKey(), entry.getValue());
            }
        }

        Log.d(TAG,"callDiffEvent: call list: "+callList.size());
    }

    private void deviceDiffEvent(AlerterDeviceDiffPayload payload) {
        // Additions are applied before removals, so a device id listed in both ends up removed; a
        // removal uses only the key and ignores the value.
        Iterator it = payload.getAdd().entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String,AlerterDevice> entry = (Map.Entry)it.next();
            deviceList.put(entry.getKey(),entry.getValue());
        }
        it = payload.getRemove().entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String,AlerterDevice> entry = (Map.Entry)it.next();
            deviceList.remove(entry.getKey());
        }
    }

    /**
     * Pushes the 'hangup' command to the websocket.
     * @param channel_uuid the id of the call
     */
    public void hangupCommand(final String channel_uuid, final PushCallback callback) {
        // Every command method follows this pattern: push the named event with a payload from
        // AlerterMapper, then log the reply and forward it to the caller's callback, which may be
        // null. The methods return void, so the outcome is reported only through that callback.
        grid.getAlerterChannelInternal().push("hangup",
                AlerterMapper.mapHangupToJsonNode(channel_uuid), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command HANGUP [ OK ]: "+channel_uuid);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command HANGUP [ FAILURE ]: "+channel_uuid);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'pickup' command to the websocket.
     * @param channel_uuid the id of the call
     */
    public void pickupCommand(final String channel_uuid, final String destination, final PushCallback callback) {
        // Same wrapping as hangupCommand, except that the pickup payload also carries the
        // destination; the log lines show only the channel id.
        grid.getAlerterChannelInternal().push("pickup",
                AlerterMapper.mapAnswerToJsonNode(channel_uuid,destination), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command PICKUP [ OK ]: "+channel_uuid);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command PICKUP [ FAILURE ]: "+channel_uuid);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'hold' command to the websocket.
     * @param channel_uuid the id of the call
     */
    public void holdCommand(final String channel_uuid, final PushCallback callback) {
        // Hold and unhold build the same payload through mapHoldUnholdToJsonNode; only the pushed
        // event name differs between them.
        grid.getAlerterChannelInternal().push("hold",
                AlerterMapper.mapHoldUnholdToJsonNode(channel_uuid), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command HOLD [ OK ]: "+channel_uuid);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command HOLD [ FAILURE ]: "+channel_uuid);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'unhold' command to the websocket.
     * @param channel_uuid the id of the call
     */
    public void unholdCommand(final String channel_uuid, final PushCallback callback) {
        grid.getAlerterChannelInternal().push("unhold",
                AlerterMapper.mapHoldUnholdToJsonNode(channel_uuid), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command UNHOLD [ OK ]: "+channel_uuid);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command UNHOLD [ FAILURE ]: "+channel_uuid);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'transfer' command to the websocket.
     * @param channel_uuid the id of the call
     * @param destination the third party number to which the call gets transferred
     */
    protected void transferCommand(final String channel_uuid, final String destination, final PushCallback callback) {
        // The transfer payload carries both the channel id and the destination, and both log lines
        // print the two values.
        grid.getAlerterChannelInternal().push("transfer",
                AlerterMapper.mapTransferToJsonNode(channel_uuid,destination), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command TRANSFER [ OK ]: "+channel_uuid + ", TO: "+destination);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command TRANSFER [ FAILURE ]: "+channel_uuid + ", TO: "+destination);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'call' command to the websocket.
     * @param channel_uuid the id of the call
     * @param destination the phone number to which the call is directed
     */
    protected void callCommand(final String channel_uuid, final String destination, final PushCallback callback) {
        // Same shape as transferCommand, but it uses the call event and its own mapper.
        grid.getAlerterChannelInternal().push("call",
                AlerterMapper.mapCallToJsonNode(channel_uuid,destination), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command CALL [ OK ]: "+channel_uuid + ", TO: "+destination);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command CALL [ FAILURE ]: "+channel_uuid + ", TO: "+destination);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'toggle' command to the websocket.
     * @param channel_uuid the id of the call
     */
    protected void toggleCommand(final String channel_uuid, final PushCallback callback) {
        // The payload is built from the channel id alone.
        grid.getAlerterChannelInternal().push("toggle",
                AlerterMapper.mapToggleToJsonNode(channel_uuid), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command TOGGLE [ OK ]: "+channel_uuid);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command TOGGLE [ FAILURE ]: "+channel_uuid);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'conference' command to the websocket.
     * @param channel_uuid the id of the call
     */
    protected void conferenceCommand(final String channel_uuid, final PushCallback callback) {
        // The payload is built from the channel id alone, like toggle, hold and unhold.
        grid.getAlerterChannelInternal().push("conference",
                AlerterMapper.mapConferenceToJsonNode(channel_uuid), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command CONFERENCE [ OK ]: "+channel_uuid);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command CONFERENCE [ FAILURE ]: "+channel_uuid);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'devswitch' command to the websocket.
     * @param channel_uuid the id of the call
     * @param destination the id of the device to which the call gets switched
     * @param devicetype type of the device
     */
    protected void devSwitchCommand(final String channel_uuid, final String destination,
                                    final String devicetype, final PushCallback callback) {
        // The payload carries the channel id, the destination device id and the device type, and
        // all three appear in both log lines.
        grid.getAlerterChannelInternal().push("devswitch",
                AlerterMapper.mapDevswitchToJsonNode(channel_uuid,destination,devicetype),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command DEVICE SWITCH [ OK ]: "+channel_uuid + ", TO: "
                                +destination + ", DEVICE: "+devicetype);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command DEVICE SWITCH [ FAILURE ]: "+channel_uuid + ", TO: "
                                +destination + ", DEVICE: "+devicetype);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Pushes 'makecall' command to the websocket.
     * @param deviceType type of the device
     * @param destination the destination of the call
     */
    protected void makeCallCommand(final String deviceType,
                                   final String destination, final PushCallback callback) {
        // Unlike the other commands, this one takes no channel id; the payload is built from the
        // device type and destination only.
        grid.getAlerterChannelInternal().push("makecall",
                AlerterMapper.mapMakeCallToJsonNode(deviceType,destination),
                new PushCallback() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG,"Command DEVICE SWITCH [ OK ]: "
                                +"TO: "+ destination + ", DEVICE: "+deviceType);
                        if(callback!=null) callback.onSuccess();
                    }

                    @Override
                    public void onError(GridError error) {
                        Log.e(TAG,"Command DEVICE SWITCH [ FAILURE ]: "
                                +"TO: "+ destination + ", DEVICE: "+deviceType);
                        Log.e(TAG, "onError: " + error.toString());
                        if(callback!=null) callback.onError(error);
                    }
                });
    }

    /**
     * Only ERROR is dispatched, with args[0] cast to GridError, so callers must pass a GridError
     * as the first argument. Any other event type, including SOPHO_ERROR, loops over the listeners
     * without calling them.
     */
    @Override
    protected void notifyObservers(AlerterEvent type, Object... args) {
        for (AlerterCallListener listener : mSubscriberInternalList) {
            switch (type) {
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;

            }
        }
    }

    @Override
    protected void notifyInternalObservers(AlerterEvent type, Object... args) {
        for (AlerterCallListener listener : mSubscriberInternalList) {
            switch (type) {
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;
            }
        }
    }

    /**
     * Returns true as soon as one device's type equals "mobile" exactly, case-sensitive, and an
     * empty map returns false at once. Example: devices of type web and mobile give true; a single
     * device of type web gives false.
     */
    private boolean isMobileDeviceAvailable(Map<String, AlerterDevice> deviceList) {
        if (deviceList.isEmpty()) {
            return false;
        }
        for (Map.Entry<String,AlerterDevice> entry : deviceList.entrySet()) {
            if (entry.getValue().getType().equals("mobile")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Events passed to the notify methods; only ERROR is handled there.
     */
    enum AlerterEvent {
        SOPHO_ERROR,
        ERROR
    }
}
