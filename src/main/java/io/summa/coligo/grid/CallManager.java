/*
 * Runs softphone calls over the sopho channel. Channel notifications arrive through the
 * IMessageCallback map from getListenerMap. Each one is mapped to a payload, checked, and applied
 * to the CallControl stored under its call id in mCallControlList, and public API methods push the
 * matching commands back over the same channel. call() and canReceiveCall refuse a new call once
 * two are tracked, and one tracked call is flagged active. Public subscribers hear events through
 * notifyObservers, while notifyInternalObservers feeds mCallListenerInternal, which owns the
 * timeout timer, removes ended calls and promotes a remaining call to active. The grid field is
 * set in registerGridController, which must run before any message, settings or phone-state path
 * uses it.
 */
package io.summa.coligo.grid;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.base.PushCallback;
import io.summa.coligo.grid.call.CallListener;
import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.channel.SettingsListener;
import io.summa.coligo.grid.channel.impl.SettingsChannel;
import io.summa.coligo.grid.channel.impl.SophoChannel;
import io.summa.coligo.grid.concurrency.TaskExecutor;
import io.summa.coligo.grid.error.ErrorBuilder;
import io.summa.coligo.grid.error.ErrorType;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.CallPayloadChecker;
import io.summa.coligo.grid.helper.SharedPreferencesManagerImpl;
import io.summa.coligo.grid.mapper.AnswerCallPayloadMapper;
import io.summa.coligo.grid.mapper.ByeCallPayloadMapper;
import io.summa.coligo.grid.mapper.CallMapper;
import io.summa.coligo.grid.mapper.CancelCallPayloadMapper;
import io.summa.coligo.grid.mapper.ForwardMapper;
import io.summa.coligo.grid.mapper.HoldPayloadMapper;
import io.summa.coligo.grid.mapper.IncomingCallPayloadMapper;
import io.summa.coligo.grid.mapper.MediaPayloadMapper;
import io.summa.coligo.grid.mapper.RejectCallPayloadMapper;
import io.summa.coligo.grid.mapper.RingingCallPayloadMapper;
import io.summa.coligo.grid.model.AnswerCallPayload;
import io.summa.coligo.grid.model.BusCallEvent;
import io.summa.coligo.grid.model.ByeCallPayload;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.grid.model.CancelCallPayload;
import io.summa.coligo.grid.model.HoldCallPayload;
import io.summa.coligo.grid.model.IncomingCallPayload;
import io.summa.coligo.grid.model.MediaPayload;
import io.summa.coligo.grid.model.Reason;
import io.summa.coligo.grid.model.RejectCallPayload;
import io.summa.coligo.grid.model.RingingCallPayload;
import io.summa.coligo.grid.model.SophoJoinParams;
import io.summa.coligo.grid.model.alerter.AlerterCall;
import io.summa.coligo.grid.model.alerter.AlerterDevice;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.phoenix.IMessageCallback;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.grid.settings.SettingsStateProvider;
import io.summa.coligo.grid.sopho.SophoConnectionListener;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.PeerConnectionFactory;

/**
 * The {@link ICallManager} implementation.
 */
public class CallManager extends GridConnectedManager<CallListener, CallManager.CallEvent> implements ICallManager, PhoneStateManager.PhoneStateListener, SophoConnectionListener, AuthListener {

    // region Constants.
    public static final String TAG = "CallManager";

    /**
     * Period in milliseconds of the duration timer: every tracked call gets onTick five times per
     * second (1000 / 200).
     */
    private static final int TICK_INTERVAL = 200;
    /**
     * Delay in milliseconds (40 s) after which the timeout timer ends every call still INVITING,
     * RINGING or INCOMING; onRinging restarts this delay.
     */
    private static final int CALL_TIMEOUT_INTERVAL = 40000;

    /**
     * Notification names used as keys in getListenerMap, one per message listener below.
     */
    private static final String NOTIF_ANSWER = "answer";
    private static final String NOTIF_BYE = "bye";
    private static final String NOTIF_CALL = "call";
    private static final String NOTIF_CANCEL = "cancel";
    private static final String NOTIF_HOLD = "hold";
    private static final String NOTIF_MEDIA = "media";
    private static final String NOTIF_PROGRESS = "progress";
    private static final String NOTIF_REJECT = "reject";
    private static final String NOTIF_RINGING = "ringing";
    private static final String NOTIF_UNHOLD = "unhold";

    // The event obliged to specify what event happened.
    enum CallEvent {
        /**
         * REJECT, CANCELED and BYE all dispatch to onEndCall and expect args[0] to be a Call and
         * args[1] a Reason; ERROR expects a GridError; CALL_TOGGLE takes no arguments.
         */
        CALL_INITIATED, CALL_INCOMING, PROGRESS, RINGING, ANSWER, REJECT, CANCELED, BYE, TICK, HOLD, UNHOLD, HOLD_REMOTE, UNHOLD_REMOTE, CALL_TOGGLE, ERROR
    }

    // region Listeners
    private IMessageCallback mCallListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            // Handles a new incoming call: it filters by preferences and payload, rejects when
            // busy, otherwise stores a CallControl and answers the server with "ringing".
            Log.d(TAG, "onMessage() callListener called with: envelope = [" + envelope.toString() + "]");

            // With no stored preferences, incomingCallsEnabled defaults to true and
            // isMobileDeviceAvailable to false, so the call goes on. It is dropped silently, with
            // no reject, only when incoming calls are off and the mobile device flag is set.
            if (!incomingCallsEnabled() && isMobileDeviceAvailable()) {
                Log.d(TAG, "onMessage() callListener mobile device available, ignoring the call.");
                return;
            }

            IncomingCallPayload incomingCallPayload = IncomingCallPayloadMapper.mapToIncomingCallPayload(envelope);

            if (!CallPayloadChecker.canReceiveCallEvent(incomingCallPayload)) {
                return;
            }

            // Busy case. The CallControl is not created yet, so rejectCommand finds no call and
            // only pushes "reject" to the server without touching local state.
            if (!canReceiveCall()) {
                Log.d(TAG, "onMessage() callListener incoming call is already running");
                rejectCommand(incomingCallPayload.getCallId());
                return;
            }

            // callEvent marks the new control active only when no other call is tracked, so a
            // second incoming call starts inactive.
            CallControl callControl = callEvent(incomingCallPayload, grid.getSettingsChannelInternal().getSettingsState().getValue(SettingsState.SOFTPHONE_ENDPOINT), mCallControlListener);

            // A null call means makeIncomingCall produced nothing usable; the control is then not
            // stored and no ringing is sent.
            if (callControl.getCall() != null) {
                CallControl activeCallControl = getActiveCallControl();

                // If the active call comes from the same remote SIP URI, don't ring again.
                if (activeCallControl != null) {
                    Call activeCall = activeCallControl.getCall();

                    // Only the active call is compared, so an inactive call from the same SIP URI
                    // does not stop the new one from being added and rung.
                    if (activeCall != null && activeCall.getRemote().getSipUri().equals(callControl.getCall().getRemote().getSipUri()))
                        return;
                }

                // The control must be in the map before ringingCommand, because its success
                // callback looks the call up by id to post the bus event and notify observers.
                addCall(callControl);
                ringingCommand(callControl.getCallId());
            }
        }
    };

    private IMessageCallback mRingingListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() ringingListener called with: envelope = [" + envelope.toString() + "]");

            // Ringing, like answer, is ignored when no call is active. The reject, bye and cancel
            // listeners have no such guard.
            if (getActiveCallControl() == null) {
                return;
            }

            RingingCallPayload ringingCallPayload = RingingCallPayloadMapper.mapToRingingCallPayload(envelope);

            if (!CallPayloadChecker.canReceiveRingingEvent(ringingCallPayload)) {
                return;
            }

            // ringingCallEvent returns null for an unknown call id, so no event is raised. The
            // internal onRinging restarts the 40 s timeout.
            Call call = ringingCallEvent(ringingCallPayload);

            if (call != null) {
                notifyObservers(CallEvent.RINGING, call);
                notifyInternalObservers(CallEvent.RINGING, call);
            }
        }
    };

    /**
     * Progress notifications are received and intentionally produce no state change or event.
     */
    private IMessageCallback mProgressListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            // Nothing to do here.
        }
    };

    private IMessageCallback mAnswerListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() answerListener with: envelope = [" + envelope + "]");

            if (getActiveCallControl() == null) {
                return;
            }

            // An answer from the remote side for an outgoing call; answerCallEvent hands the
            // payload to the matching CallControl.
            AnswerCallPayload answerCallPayload = AnswerCallPayloadMapper.mapToAnswerCallPayload(envelope);

            if (!CallPayloadChecker.canReceiveAnswerEvent(answerCallPayload)) {
                return;
            }

            final Call call = answerCallEvent(answerCallPayload);

            if (call != null) {
                // Starts the shared duration ticker if it is not already running; it keeps running
                // while any call is tracked.
                toggleCallDurationTimer();

                notifyObservers(CallEvent.ANSWER, call);
                notifyInternalObservers(CallEvent.ANSWER, call);

                // An answer with no remote SDP cannot carry media, so the call is ended. The
                // single-thread executor waits 500 ms and then calls endCall from finally, so the
                // call is ended even when the sleep is interrupted.
                if (call.getSdpRemote() == null) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ie) {
                                Log.d(TAG, "Thread sleep interrupted.");
                                Thread.currentThread().interrupt(); // Restore the interrupt flag.
                            } finally {
                                endCall(call);
                            }
                        }
                    });
                }
            }
        }
    };

    private IMessageCallback mRejectListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() rejectListener with: envelope = [" + envelope + "]");

            // Remote reject of an outgoing call. Only internal observers are notified; onEndCall
            // then removes the control and, because the reason is BUSY, forwards REJECT to public
            // subscribers.
            RejectCallPayload rejectCallPayload = RejectCallPayloadMapper.mapToRejectCallPayload(envelope);

            if (!CallPayloadChecker.canReceiveRejectEvent(rejectCallPayload)) {
                return;
            }

            Call call = rejectCallEvent(rejectCallPayload);

            if (call != null) {
                notifyInternalObservers(CallEvent.REJECT, call, new Reason(Reason.Event.BUSY, rejectCallPayload.getPhrase()));
            }
        }
    };

    private IMessageCallback mByeListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() byeListener with: envelope = [" + envelope + "]");

            // Remote hang-up. The BYE reason makes onEndCall forward a public BYE after the
            // control is disposed and removed.
            ByeCallPayload byeCallPayload = ByeCallPayloadMapper.mapToByeCallPayload(envelope);

            if (!CallPayloadChecker.canReceiveByeEvent(byeCallPayload)) {
                return;
            }

            Call call = byeCallEvent(byeCallPayload);

            if (call != null) {
                notifyInternalObservers(CallEvent.BYE, call, new Reason(Reason.Event.BYE));
            }
        }
    };

    private IMessageCallback mCancelListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() cancelListener with: envelope = [" + envelope + "]");

            // Remote cancel, typically of a call still ringing here. onEndCall forwards it
            // publicly as CANCELED and stops the timeout timer.
            CancelCallPayload cancelCallPayload = CancelCallPayloadMapper.mapToCancelCallPayload(envelope);

            if (!CallPayloadChecker.canReceiveCancelEvent(cancelCallPayload)) {
                return;
            }

            Call call = cancelCallEvent(cancelCallPayload);

            if (call != null) {
                notifyInternalObservers(CallEvent.CANCELED, call, new Reason(Reason.Event.CANCELED));
            }
        }
    };

    private IMessageCallback mHoldListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() holdListener with: envelope = [" + envelope + "]");

            // Remote hold only changes CallControl state and tells public subscribers. Timers and
            // active flags are untouched.
            HoldCallPayload holdCallPayload = HoldPayloadMapper.mapHoldToPayload(envelope);

            if (!CallPayloadChecker.canReceiveHoldEvent(holdCallPayload)) {
                return;
            }

            Call call = holdCallEvent(holdCallPayload);

            if (call != null) {
                notifyObservers(CallEvent.HOLD_REMOTE, call);
            }
        }
    };

    private IMessageCallback mUnholdListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() unholdListener with: envelope = [" + envelope + "]");

            // The unhold notification uses the same payload mapper and checker as hold; only the
            // CallControl method and the event differ.
            HoldCallPayload holdCallPayload = HoldPayloadMapper.mapHoldToPayload(envelope);

            if (!CallPayloadChecker.canReceiveHoldEvent(holdCallPayload)) {
                return;
            }

            Call call = unholdCallEvent(holdCallPayload);

            if (call != null) {
                notifyObservers(CallEvent.UNHOLD_REMOTE, call);
            }
        }
    };

    private IMessageCallback mMediaListener = new IMessageCallback() {
        @Override
        public void onMessage(Envelope envelope) {
            Log.d(TAG, "onMessage() called with: envelope = [" + envelope + "]");

            // Media (SDP) messages go straight to the CallControl and raise no event; an unknown
            // call id is dropped.
            MediaPayload mediaPayload = MediaPayloadMapper.mapToMediaPayload(envelope);

            if (!CallPayloadChecker.canReceiveMediaEvent(mediaPayload)) {
                return;
            }

            mediaCallEvent(mediaPayload);
        }
    };

    /**
     * Callbacks from each CallControl back into this manager; they turn readiness into channel
     * commands and turn ticks and WebRTC errors into events.
     */
    private CallControl.CallControlListener mCallControlListener = new CallControl.CallControlListener() {
        @Override
        public void onReadyToCall(String callId) {
            Log.d(TAG, "onReadyToCall() called");
            // The outgoing call's media is ready, so the "call" command is pushed; callCommand
            // reports an error if the id is no longer tracked.
            callCommand(callId);
        }

        @Override
        public void onReadyToAnswer(final String callId, final boolean media) {
            CallControl activeCallControl = getActiveCallControl();

            // When another call is active and more than one call is tracked, that call is held
            // first and the answer is sent only after the hold succeeds. If the hold fails, the
            // incoming call is left unanswered.
            if (activeCallControl != null && mCallControlList.size() > 1) {
                holdCommand(activeCallControl.getCall().getCallId(), new Callback() {
                    @Override
                    public void onSuccess() {
                        answerCommand(callId, media);
                    }

                    @Override
                    public void onError() {
                        // We don't need to do anything here
                    }
                });
            } else {
                answerCommand(callId, media);
            }
        }

        @Override
        public void onReadyMedia(MediaPayload mediaPayload) {
            mediaCommand(mediaPayload);
        }

        @Override
        public void onTick(String callId) {
            // The call may have been removed between ticks; notifyObservers skips a TICK whose
            // call is null.
            notifyObservers(CallEvent.TICK, getCallById(callId));
        }

        @Override
        public void onError(String callId) {
            // Every WebRTC error is reported internally first, then the call is torn down by
            // direction and state. Incoming calls are rejected, and outgoing calls past INVITING
            // go through endCall. An INVITING or unknown call only gets a local CANCELED with no
            // push.
            notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10706"));

            Call call = getCallById(callId);

            if (call != null) {
                if (call.getCallDirection() == Call.CallDirection.INCOMING) {
                    rejectCall(call);
                } else {
                    if (call.getCallState() != CallState.INVITING) {
                        endCall(call);
                    } else {
                        notifyInternalObservers(CallEvent.CANCELED, getCallById(callId), new Reason(Reason.Event.CANCELED, "WebRTC error."));
                    }
                }
            } else {
                notifyInternalObservers(CallEvent.CANCELED, getCallById(callId), new Reason(Reason.Event.CANCELED, "WebRTC error."));
            }
        }
    };

    /**
     * Internal subscriber fed by notifyInternalObservers; it holds the timer and bookkeeping side
     * effects that follow each event.
     */
    private CallListenerAdapter mCallListenerInternal = new CallListenerAdapter() {
        @Override
        public void onCallIncoming(Call call) {
            super.onCallIncoming(call);
            Log.d(TAG, "Internal call listener OnCallIncoming()");
            // Turning the timer on is a no-op when it already runs, so a second pending call
            // shares the first call's remaining timeout.
            toggleCallTimeoutTimer(true);
        }

        @Override
        public void onCallInitiated(Call call) {
            super.onCallInitiated(call);
            Log.d(TAG, "Internal call listener onCallInitiated()");
            // Throw an internal event to the bus when a call is initiated.
            EventBus.getDefault().post(new BusCallEvent(call, false));
            toggleCallTimeoutTimer(true);
        }

        @Override
        public void onRinging(Call call) {
            super.onRinging(call);
            Log.d(TAG, "Internal call listener onRinging()");
            // Restart the timeout timer.
            toggleCallTimeoutTimer(false);
            toggleCallTimeoutTimer(true);
        }

        @Override
        public void onAnswered(Call call) {
            super.onAnswered(call);
            Log.d(TAG, "Internal call listener onAnswered()");
            // The timeout timer is shared, so answering any call cancels the pending timeout for
            // every other call too.
            toggleCallTimeoutTimer(false);
        }

        @Override
        public void onEndCall(Call call, Reason reason) {
            String message = String.format("onEndCall() called with: call = [ %s ], reason = [ %s ]", call, reason);

            if (call != null) {
                Log.d(TAG, message);
            } else {
                Log.e(TAG, message);
            }

            if (call != null) {
                // Disposes the call's media and removes it from the map; removeCall also stops the
                // duration ticker once the map is empty.
                removeCallControl(call.getCallId());
            }

            // The timeout stops after any end, even if another call is still pending.
            toggleCallTimeoutTimer(false);

            // If the ended call was the active one, the first remaining call in insertion order
            // becomes active. For example, with A held and B active, ending B activates A, raises
            // CALL_TOGGLE and sends unhold for A if it was held locally.
            if (!mCallControlList.isEmpty() && getActiveCallControl() == null) {
                Map.Entry<String, CallControl> entry = mCallControlList.entrySet().iterator().next();
                CallControl callControl = entry.getValue();
                callControl.setActive(true);
                notifyObservers(CallEvent.CALL_TOGGLE);

                Call activeCall = callControl.getCall();

                if (activeCall.isLocalHeld()) {
                    unholdCommand(callControl.getCallId());
                }
            }

            if (call != null) {
                // The public event is chosen by the reason, not by the internal event type.
                // rejectCommand sends REJECT with a CANCELED reason, so subscribers see CANCELED,
                // while the remote reject listener's BUSY reason surfaces as REJECT. Other reasons
                // are not forwarded.
                switch (reason.getEvent()) {
                    case BYE:
                        notifyObservers(CallEvent.BYE, call, reason);
                        break;
                    case CANCELED:
                        notifyObservers(CallEvent.CANCELED, call, reason);
                        break;
                    case BUSY:
                        notifyObservers(CallEvent.REJECT, call, reason);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onError(GridError error) {
            // Internal ERROR events reach public subscribers only through this relay.
            notifyObservers(CallEvent.ERROR, error);
        }
    };

    /**
     * Reacts to settings updates by joining or leaving the sopho channels, depending on the
     * softphone entitlement and the calls preference.
     */
    private SettingsListener mSettingsListenerInternal = new SettingsListener() {
        @Override
        public void onSettingsReceived(SettingsState settingsState) {
            Log.d(TAG, "onSettingsReceived() called with: settingsState = [" + settingsState + "]");

            Log.d(TAG, "onSettingsReceived() called with: settingsState = [" + settingsState.hasAccountWithSopho() + "]");

            // When connected, the channels are left only if the softphone service is gone. When
            // not connected, they are joined if the softphone is present and calls are enabled,
            // and left otherwise.
            if (SophoConnectionManager.SophoStateEvent.CONNECTED.equals(grid.getSophoManager().getSophoStateEvent())) {
                // Check if sopho soft phone service still available for this user. If not leave channels.
                if (!isWithSoftphone()) {
                    leaveSophoChannels();
                }
            } else {
                // Check if sopho soft phone service available again and enable calls by doing sopho
                // cycle
                if (isWithSoftphone() && callsEnabled()) {
                    joinSophoChannels();
                } else {
                    leaveSophoChannels();
                }
            }
        }

        @Override
        public void onPresenceUpdated(boolean hidden) {

        }

        @Override
        public void onJobTitleUpdated(String jobTitle) {

        }

        @Override
        public void onJobTitleUpdateError(String jobTitle) {

        }

        @Override
        public void onPresenceUpdateError(boolean shown) {

        }
    };
    // endregion Listeners

    // region Properties
    private PeerConnectionFactory mPeerConnectionFactory;
    private TelephonyManager mTelephonyManager;
    /**
     * Single-thread executor; it is used only to delay endCall after an answer that carries no
     * SDP.
     */
    private Executor mExecutor = TaskExecutor.getNewInstance(1);
    // Keeping track of running calls
    private Map<String, CallControl> mCallControlList;
    /**
     * Null whenever the ticker is off; toggleCallDurationTimer creates and cancels it.
     */
    private Timer callDurationTimer;
    /**
     * Null when no timeout is pending; toggleCallTimeoutTimer creates it and clears it back to
     * null.
     */
    private Timer callTimeoutTimer;
    // endregion Properties

    // region [ SophoChannel ]

    @Override
    public void onSophoConnected() {
        // Nothing happens on connect here; channels are joined from onConnected and the settings
        // listener.
        Log.d(TAG, "onSophoConnected() called");
    }

    @Override
    public void onSophoDisconnected(GridError error) {
        Log.d(TAG, "onSophoDisconnected() called with: error = [" + error + "]");
        // Losing the sopho connection ends every tracked call.
        handleSophoDisconnect();
    }

    // endregion [ SophoChannel ]

    // region Lifecycle

    @Override
    public void onConnecting() {}

    @Override
    public void onConnected() {
        // Joins only when the calls preference, which defaults to true, is on.
        if (callsEnabled()) {
            joinSophoChannels();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected: ");
        handleSophoDisconnect();
    }

    @Override
    public void onError(GridError error) {
        Log.d(TAG, "onError() called with: error = [" + error + "]");
        // Grid errors are passed on to the sopho channel rather than to call subscribers.
        grid.getSophoChannelInternal().onError(error);
    }

    /**
     * Each endCall sends bye or cancel and ends the call locally through internal observers, which
     * removes it from the map; iterating a copy keeps the loop valid while that happens.
     */
    private synchronized void handleSophoDisconnect() {
        if (!mCallControlList.isEmpty()) {
            // Iterate over a copy, ending a call removes it from the map.
            for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
                endCall(callControl.getCall());
            }
        }
    }

    // endregion Lifecycle

    protected CallManager(Context context) {
        // Initialise the Webrtc module.
        PeerConnectionFactory.initializeAndroidGlobals(context, false);
        // Insertion order matters: getActiveCallControl and the promotion in onEndCall take the
        // first matching entry. The synchronized wrapper guards single operations only, so
        // iterations work on ArrayList copies.
        mCallControlList = Collections.synchronizedMap(new LinkedHashMap<String, CallControl>());
        // Read by isGsmCallActive to detect a cellular call.
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // region Internal module functions

    @Override
    public void registerGridController(Grid grid) throws GeneralSecurityException {
        // super must run first because it sets grid, which the following subscriptions read.
        super.registerGridController(grid);
        // Subscribing the internal adapter to this manager is what connects
        // notifyInternalObservers to the timer and cleanup logic.
        subscribeInternal(mCallListenerInternal);
        this.grid.getSettingsManagerInternal().subscribeInternal(mSettingsListenerInternal);
        this.grid.getPhoneStateManagerInternal().subscribeInternal(this);
        this.grid.getSophoManagerInternal().subscribeInternal(this);
    }

    /**
     * Created lazily on the first call control; the constructor's initializeAndroidGlobals must
     * have run before this.
     */
    private PeerConnectionFactory getPeerConnectionFactory() {
        if (mPeerConnectionFactory == null) {
            mPeerConnectionFactory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        }

        return mPeerConnectionFactory;
    }

    /**
     * Returns the first active control in insertion order, or null when none is active or the map
     * is empty.
     */
    private CallControl getActiveCallControl() {
        if (!mCallControlList.isEmpty()) {
            for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
                if (callControl.isActive()) {
                    return callControl;
                }
            }
        }

        return null;
    }

    /**
     * Logs and returns null for unknown ids. Many callers pass that null straight on to observers.
     */
    private Call getCallById(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            Log.e(TAG, "Call control is null.");
            return null;
        }

        return callControl.getCall();
    }

    private CallControl getCallControlById(String callId) {
        return mCallControlList.get(callId);
    }

    // region Call events
    private CallControl callEvent(IncomingCallPayload incomingCallPayload, String endpoint_id, CallControl.CallControlListener callControlListener) {
        // Builds the control for an incoming call. Missing domain or endpoint is only logged, and
        // the control is still built with the empty values.
        CallControl callControl = new CallControl(incomingCallPayload.getCallId(), getPeerConnectionFactory(), callControlListener);
        String domain = getDomainAndEndpoint().first;

        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(endpoint_id)) {
            Log.e(TAG, "[ ERROR: " + String.format("Empty parameters [ %s ][ %s ][ 1 ]", domain, endpoint_id) + " ]");
        }

        callControl.makeIncomingCall(incomingCallPayload, domain, endpoint_id);

        // The first tracked call becomes active; a second incoming call stays inactive until
        // answerCallCommand activates it.
        if (mCallControlList.size() == 0) {
            callControl.setActive(true);
        }

        return callControl;
    }

    /**
     * Outgoing calls get a random UUID as their id; incoming calls keep the id carried in the
     * server payload.
     */
    private String generateCallId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The remote-event helpers below share one pattern: look up the control by payload call id,
     * return null for unknown ids, apply the event, then return the updated call.
     */
    private Call ringingCallEvent(RingingCallPayload ringingCallPayload) {
        CallControl callControl = getCallControlById(ringingCallPayload.getCallId());

        if (callControl == null) {
            return null;
        }

        callControl.ringingEvent();

        return callControl.getCall();
    }

    private Call answerCallEvent(AnswerCallPayload answerCallPayload) {
        CallControl callControl = getCallControlById(answerCallPayload.getCallId());

        if (callControl == null) {
            return null;
        }

        callControl.answerEvent(answerCallPayload);

        return callControl.getCall();
    }

    private Call rejectCallEvent(RejectCallPayload rejectCallPayload) {
        CallControl callControl = getCallControlById(rejectCallPayload.getCallId());

        if (callControl == null) {
            return null;
        }

        callControl.rejectEvent();

        return callControl.getCall();
    }

    private Call byeCallEvent(ByeCallPayload byeCallPayload) {
        CallControl callControl = getCallControlById(byeCallPayload.getCallId());

        if (callControl == null) {
            return null;
        }

        callControl.byeEvent();

        return callControl.getCall();
    }

    private Call cancelCallEvent(CancelCallPayload cancelCallPayload) {
        CallControl callControl = getCallControlById(cancelCallPayload.getCallId());

        if (callControl == null) {
            return null;
        }

        callControl.cancelEvent();

        return callControl.getCall();
    }

    private Call holdCallEvent(HoldCallPayload holdCallPayload) {
        CallControl callControl = getCallControlById(holdCallPayload.getCallId());

        if (callControl == null) {
            return null;
        }

        callControl.holdEvent();

        return callControl.getCall();
    }

    private Call unholdCallEvent(HoldCallPayload unholdCallPayload) {
        CallControl callControl = getCallControlById(unholdCallPayload.getCallId());

        if (callControl == null) {
            return null;
        }

        callControl.unholdEvent();

        return callControl.getCall();
    }

    private void mediaCallEvent(MediaPayload mediaPayload) {
        CallControl callControl = getCallControlById(mediaPayload.getCallId());

        if (callControl == null) {
            return;
        }

        // Media events update the control only; there is no return value because the media
        // listener raises no event.
        callControl.mediaEvent(mediaPayload);
    }
    // endregion Call events

    @Override
    public void transferCallBlind(String callId, String number) {
        Log.d(TAG, "transferCallBlind() called with: callId = [" + callId + "], number = [" + number + "]");

        // Invalid arguments are only logged; no observer is told.
        if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(number)) {
            Log.e(TAG, "transferCallBlind: invalid parameters");
        } else {
            // Transferring to one's own extension is refused with a public ERROR.
            if (isCallingSelf(number)) {
                Log.e(TAG, "[ ERROR: Calling self not allowed ]");
                notifyObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10708"));
                return;
            }

            // The target SIP URI reuses the domain part of the endpoint. For example, endpoint
            // "e1@d1" and number "200" give "200@d1".
            String endpoint_id = getDomainAndEndpoint().second;

            if (endpoint_id.isEmpty()) {
                return;
            }

            String[] parts = endpoint_id.split("@");

            // An endpoint without '@' yields a single part, so the transfer is dropped silently.
            if (parts.length < 2 || parts[1] == null) {
                return;
            }

            String calledUri = String.format("%s@%s", number, parts[1]);

            Log.v(TAG, "Command TRANSFER BLIND [ START ]: " + callId);
            grid.getSophoChannelInternal().push("forward", ForwardMapper.mapForwardBlindToJsonNode(callId, calledUri), new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.v(TAG, "Command TRANSFER BLIND [ OK ]: " + callId);

                    // After a successful forward, the call ends locally through an internal BYE,
                    // which removes it and forwards BYE publicly; no bye command is pushed.
                    notifyInternalObservers(CallEvent.BYE, getCallById(callId), new Reason(Reason.Event.BYE));
                }

                @Override
                public void onError(GridError error) {
                    Log.v(TAG, "Command TRANSFER BLIND [ FAILURE ]: " + callId);
                    Log.e(TAG, "onError: " + error.toString());

                    notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "10709"));
                }
            });
        }
    }

    @Override
    public void transferCallAttended(String firstCallId, String secondCallId) {
        Log.d(TAG, "transferCallAttended() called with: firstCallId = [" + firstCallId + "], secondCallId = [" + secondCallId + "]");

        // The guard passes as soon as any call is tracked, active or inactive, so a single call
        // also reaches the checks below.
        if (getActiveCalls().size() == 0 && getInactiveCalls().size() == 0) {
            Log.e(TAG, "transferCallAttended: called when not in parallel call");
        } else {
            if (TextUtils.isEmpty(firstCallId) || TextUtils.isEmpty(secondCallId)) {
                Log.e(TAG, "transferCallAttended: invalid parameters");
            } else {
                boolean validCall = true;

                // secondCallId must be ESTABLISHED only if it is found among the inactive calls. An
                // id not in that list passes and the join is pushed unchanged.
                if (getInactiveCalls().size() > 0) {
                    // secondCallId must be ESTABLISHED only if it is found among the inactive
                    // calls; the first mismatch sends an internal ERROR and cancels the push.
                    for (Call call : getInactiveCalls()) {
                        if (call.getCallId().equals(secondCallId)) {
                            // Validate the call state before proceeding. It has to be {ESTABLISHED}.
                            if (!call.getCallState().equals(CallState.ESTABLISHED)) {
                                Log.e(TAG, "transferCallAttended() called with: call = [" + call.getCallId() + "], error = [ " + "Unable to make an attended transfer, call passed is not in ESTABLISHED state." + "]");
                                notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10712"));
                                validCall = false;
                                break;
                            }
                        }
                    }
                }

                if (validCall) {
                    Log.v(TAG, "Command TRANSFER ATTENDED [ START ]: " + firstCallId);
                    // Success only logs; local call state is not changed here.
                    grid.getSophoChannelInternal().push("join", ForwardMapper.mapForwardJoinToJsonNode(firstCallId, secondCallId), new PushCallback() {
                        @Override
                        public void onSuccess() {
                            Log.v(TAG, "Command TRANSFER ATTENDED [ OK ]: " + firstCallId);
                        }

                        @Override
                        public void onError(GridError error) {
                            Log.v(TAG, "Command TRANSFER ATTENDED [ FAILURE ]: " + firstCallId);
                            Log.e(TAG, "onError: " + error.toString());

                            notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "10712"));
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean ableToTransferAttended(String callId) {
        // Run through the inactive calls list and check if the given call is {ESTABLISHED}.
        if (getInactiveCalls().size() > 0) {
            // True only for an inactive call with this id in ESTABLISHED state; unknown or active
            // calls give false.
            for (Call call : getInactiveCalls()) {
                if (call.getCallId().equals(callId) && call.getCallState().equals(CallState.ESTABLISHED)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Map<String, AlerterDevice> getDevicesList() {
        // Without the alerter manager, an empty map is returned rather than null.
        if (grid.getAlerterManagerInternal() != null) {
            return grid.getAlerterManagerInternal().getDeviceList();
        }

        return new HashMap<>();
    }

    @Override
    public void switchCallToDevice(AlerterDevice device, final Callback callback) {
        // A null callback makes the method return without switching and without any report.
        if (callback == null) {
            return;
        }

        if (grid.getAlerterManagerInternal() == null) {
            callback.onError();
            return;
        }

        String channelUuid = "";

        // Each entry overwrites channelUuid, so the last entry's first meta wins. An empty call
        // list leaves it empty and reports an error.
        for (Map.Entry<String, AlerterCall> callEntry : grid.getAlerterManagerInternal().getCallList().entrySet()) {
            channelUuid = callEntry.getValue().getMetas().get(0).getChannelUuid();
        }

        if (channelUuid.isEmpty()) {
            callback.onError();
            return;
        }

        // The alerter's result is passed through to the caller's Callback; the GridError detail is
        // dropped.
        grid.getAlerterManagerInternal().devSwitchCommand(channelUuid, device.getId(), device.getType(), new PushCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(GridError error) {
                callback.onError();
            }
        });
    }

    /**
     * A new map is built on each call, binding each notification name to its listener.
     */
    Map<String, IMessageCallback> getListenerMap() {
        Map<String, IMessageCallback> listenerMap = new HashMap<>();
        listenerMap.put(NOTIF_CALL, mCallListener);
        listenerMap.put(NOTIF_CANCEL, mCancelListener);
        listenerMap.put(NOTIF_RINGING, mRingingListener);
        listenerMap.put(NOTIF_ANSWER, mAnswerListener);
        listenerMap.put(NOTIF_PROGRESS, mProgressListener);
        listenerMap.put(NOTIF_REJECT, mRejectListener);
        listenerMap.put(NOTIF_BYE, mByeListener);
        listenerMap.put(NOTIF_HOLD, mHoldListener);
        listenerMap.put(NOTIF_UNHOLD, mUnholdListener);
        listenerMap.put(NOTIF_MEDIA, mMediaListener);

        return listenerMap;
    }

    @Override
    protected void notifyObservers(CallEvent event, Object... args) {
        // Public dispatch: args are cast according to the event, so callers must pass the types
        // noted on CallEvent.
        for (CallListener listener : mSubscriberList) {
            switch (event) {
                case CALL_INITIATED:
                    listener.onCallInitiated((Call) args[0]);
                    break;
                case CALL_INCOMING:
                    listener.onCallIncoming((Call) args[0]);
                    break;
                case PROGRESS:
                    listener.onProgress((Call) args[0]);
                    break;
                case RINGING:
                    listener.onRinging((Call) args[0]);
                    break;
                case ANSWER:
                    listener.onAnswered((Call) args[0]);
                    break;
                case REJECT:
                case CANCELED:
                case BYE:
                    listener.onEndCall((Call) args[0], (Reason) args[1]);
                    break;
                case TICK:
                    Call call = (Call) args[0];

                    // Only TICK is null-checked, because the timer can fire after the call was
                    // removed.
                    if (call != null) {
                        listener.onTick((Call) args[0]);
                    }

                    break;
                case HOLD:
                    listener.onHold((Call) args[0]);
                    break;
                case UNHOLD:
                    listener.onUnhold((Call) args[0]);
                    break;
                case HOLD_REMOTE:
                    listener.onHoldRemote((Call) args[0]);
                    break;
                case UNHOLD_REMOTE:
                    listener.onUnholdRemote((Call) args[0]);
                    break;
                case CALL_TOGGLE:
                    listener.onActiveCallToggle();
                    break;
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(CallEvent event, Object... args) {
        // Internal dispatch to mSubscriberInternalList, mirroring notifyObservers but with no null
        // check on TICK.
        for (CallListener listener : mSubscriberInternalList) {
            switch (event) {
                case CALL_INITIATED:
                    listener.onCallInitiated((Call) args[0]);
                    break;
                case CALL_INCOMING:
                    listener.onCallIncoming((Call) args[0]);
                    break;
                case PROGRESS:
                    listener.onProgress((Call) args[0]);
                    break;
                case RINGING:
                    listener.onRinging((Call) args[0]);
                    break;
                case ANSWER:
                    listener.onAnswered((Call) args[0]);
                    break;
                case REJECT:
                case CANCELED:
                case BYE:
                    listener.onEndCall((Call) args[0], (Reason) args[1]);
                    break;
                case TICK:
                    listener.onTick((Call) args[0]);
                    break;
                case HOLD:
                    listener.onHold((Call) args[0]);
                    break;
                case UNHOLD:
                    listener.onUnhold((Call) args[0]);
                    break;
                case HOLD_REMOTE:
                    listener.onHoldRemote((Call) args[0]);
                    break;
                case UNHOLD_REMOTE:
                    listener.onUnholdRemote((Call) args[0]);
                    break;
                case CALL_TOGGLE:
                    listener.onActiveCallToggle();
                    break;
                case ERROR:
                    listener.onError((GridError) args[0]);
                    break;
                default:
                    break;
            }
        }
    }

    // endregion Internal module functions

    // region Public API implementation

    @Override
    public boolean call(final String number) {
        // With sopho DISCONNECTED, the call is refused before any other check.
        if (grid.getSophoManagerInternal().getSophoStateEvent() == SophoConnectionManager.SophoStateEvent.DISCONNECTED) {
            Log.e(TAG, "[ ERROR: Sopho disconnected ]");
            return false;
        }

        // Each failed check is logged and falls through to return false; only calling oneself also
        // raises a public ERROR.
        if (TextUtils.isEmpty(number)) {
            Log.e(TAG, "[ ERROR: passed number is not valid ]");
        } else if (areSophoParamsProvided()) {
            Log.e(TAG, "[ ERROR: Sopho parameters are not fully provided ]");
        } else if (!isWithSoftphone()) {
            Log.e(TAG, "[ ERROR: This account doesn't have paid softphone service.]");
        } else if (isGsmCallActive()) {
            Log.e(TAG, "[ ERROR: GSM call is active ]");
        } else if (isCallingSelf(number)) {
            Log.e(TAG, "[ ERROR: Calling self not allowed ]");
            notifyObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10708"));
        } else if (mCallControlList.size() >= 2) {
            Log.e(TAG, "[ ERROR: Not allowed to make more than to simultaneous calls ]");
        } else {
            CallControl activeCallControl = getActiveCallControl();

            if (activeCallControl != null) {
                final Call call = activeCallControl.getCall();
                String remoteNumber = call.getRemote().getNumber();

                // Redialling the number of the active call, or having an active call with no
                // remote number, returns false without holding anything.
                if (TextUtils.isEmpty(remoteNumber) || remoteNumber.equals(number)) {
                    return false;
                }

                // The active call is held first and the new call is placed only in the hold
                // callback. true is returned at once, even though a failed hold or empty
                // parameters later mean no call is made.
                holdCommand(call.getCallId(), new Callback() {
                    @Override
                    public void onSuccess() {
                        String domain;
                        String endpoint_id;

                        Pair<String, String> domainAndEndpoint = getDomainAndEndpoint();

                        domain = domainAndEndpoint.first;
                        endpoint_id = domainAndEndpoint.second;

                        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(endpoint_id)) {
                            Log.e(TAG, "[ ERROR: " + String.format("Empty parameters [ %s ][ %s ][ 1 ]", domain, endpoint_id) + " ]");
                        } else {
                            makeCall(number, domain, endpoint_id, mCallControlListener);
                        }
                    }

                    @Override
                    public void onError() {
                        Log.e(TAG, "[ ERROR: Unable to put call on hold ]");
                    }
                });

                return true;
            } else {
                String domain;
                String endpoint_id;
                // With no active call, the call is placed directly; true is returned only when
                // domain and endpoint are both present.
                Pair<String, String> domainAndEndpoint = getDomainAndEndpoint();
                domain = domainAndEndpoint.first;
                endpoint_id = domainAndEndpoint.second;

                if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(endpoint_id)) {
                    Log.e(TAG, "[ ERROR: " + String.format("Empty parameters [ %s ][ %s ][ 2 ]", domain, endpoint_id) + " ]");
                } else {
                    makeCall(number, domain, endpoint_id, mCallControlListener);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean callConference() {
        // Conference calls are not supported; this always returns false.
        return false;
    }

    @Override
    public boolean callConsult(String callID) {
        // Consult calls are not supported; this always returns false.
        return false;
    }

    @Override
    public void activeCallToggle() {
        // Swaps which of the tracked calls is active by holding the current one and then flipping
        // every flag.
        CallControl activeCallControl = getActiveCallControl();
        // If there is no active call, we return here.
        if (activeCallControl == null) {
            return;
        }
        // Toggling needs more than one call.
        if (mCallControlList.size() <= 1) {
            return;
        }
        // Unable to toggle a ringing call.
        if (activeCallControl.call.getCallState() == CallState.RINGING) {
            return;
        }

        holdCommand(activeCallControl.getCallId(), new Callback() {
            @Override
            public void onSuccess() {
                // Every flag is inverted. With A active and B inactive this gives B active and A
                // inactive; the swap relies on exactly one call having been active.
                for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
                    callControl.setActive(!callControl.isActive());
                }

                CallControl newActiveCallControl = getActiveCallControl();

                // The new active call is unheld only if it was held locally and no GSM call is
                // running.
                if (newActiveCallControl != null && !isGsmCallActive()) {
                    Call call = newActiveCallControl.getCall();

                    if (call.isLocalHeld()) {
                        unholdCommand(newActiveCallControl.getCallId());
                    }
                }

                notifyObservers(CallEvent.CALL_TOGGLE);
            }

            @Override
            public void onError() {
                // A failed hold leaves the flags unchanged and raises an internal ERROR, which the
                // internal adapter forwards publicly.
                notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "10704"));
            }
        });
    }

    private void makeCall(String number, String domain, String endpoint, CallControl.CallControlListener callControlListener) {
        // All existing calls are flagged inactive first, so the new outgoing call is the only
        // active one.
        flagAllCallsInactive();

        CallControl callControl = new CallControl(generateCallId(), getPeerConnectionFactory(), callControlListener);
        callControl.makeCall(number, domain, endpoint);
        callControl.setActive(true);
        addCall(callControl);
    }

    private void flagAllCallsInactive() {
        for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
            callControl.setActive(false);
        }
    }

    @Override
    public synchronized void endCall(Call call) {
        // Calls not yet answered (INVITING or RINGING) are cancelled; any other state is ended
        // with bye.
        if (call.getCallState() != CallState.INVITING && call.getCallState() != CallState.RINGING) {
            byeCommand(call);
        } else {
            cancelCommand(call);
        }
    }

    @Override
    public void answerCall(Call call) {
        if (call == null) {
            return;
        }

        // A null call is ignored; otherwise the answer goes through the id-based overload.
        answerCall(call.getCallId());
    }

    private void answerCall(String callId) {
        CallControl activeCallControl = getCallControlById(callId);

        if (activeCallControl == null) {
            return;
        }

        // Prevents a second answer while one is already running or after the call is established.
        if (activeCallControl.isAnswerInProgress()) {
            Log.w(TAG, "answerCall() called with: callId = [" + callId + "], call answer already in progress.");
            return;
        }

        if (activeCallControl.call.getCallState().equals(CallState.ESTABLISHED)) {
            Log.w(TAG, "answerCall() called with: callId = [" + callId + "], call already established.");
            return;
        }

        activeCallControl.answerCall();
    }

    @Override
    public void rejectCall(Call call) {
        // Sends reject for the call's id; rejectCommand decides whether local teardown happens
        // before or after the push.
        rejectCommand(call.getCallId());
    }

    @Override
    public Call getCall(String callId) {
        return getCallById(callId);
    }

    @Override
    public List<Call> getActiveCalls() {
        List<Call> calls = new ArrayList<>();

        for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
            if (callControl.isActive()) {
                calls.add(callControl.getCall());
            }
        }

        return calls;
    }

    @Override
    public List<Call> getInactiveCalls() {
        List<Call> calls = new ArrayList<>();

        for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
            if (!callControl.isActive()) {
                calls.add(callControl.getCall());
            }
        }

        return calls;
    }

    @Override
    public void holdCall(Call call) {
        // A user-initiated hold needs no follow-up, so there is no callback.
        holdCommand(call.getCallId(), null);
    }

    @Override
    public void unholdCall(Call call) {
        // Unholding during a cellular call is refused with an internal ERROR, which is forwarded
        // publicly.
        if (isGsmCallActive()) {
            notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10710"));
        } else {
            unholdCommand(call.getCallId());
        }
    }

    @Override
    public boolean toggleMute(String callId) {
        // Returns false for an unknown id; otherwise returns the control's result.
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return false;
        }

        return callControl.toggleMute();
    }

    @Override
    public boolean toggleSpeaker(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return false;
        }

        return callControl.toggleSpeaker();
    }

    @Override
    public void playDtmfSound(String dtmfTone) {
        // DTMF tones go only to the active call; with no active call they are dropped.
        CallControl activeCallControl = getActiveCallControl();

        if (activeCallControl != null) {
            activeCallControl.dtmfSender(dtmfTone);
        }
    }

    // endregion Public API implementation

    // region Call and call control commands
    private void callCommand(String callId) {
        // Pushes the outgoing "call" command built from the call model. Success notifies
        // CALL_INITIATED publicly and internally, and the internal path starts the timeout.
        // Failure becomes an internal CANCELED, which removes the call.
        final Call call = getCallById(callId);

        if (call == null) {
            notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10707"));
            return;
        }

        Log.v(TAG, "Command CALL [ START ]: " + callId);
        grid.getSophoChannelInternal().push("call", CallMapper.mapCallToJsonNode(call), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command CALL [ OK ]: " + callId);

                notifyObservers(CallEvent.CALL_INITIATED, call);
                notifyInternalObservers(CallEvent.CALL_INITIATED, call);
            }

            @Override
            public void onError(GridError error) {
                Log.v(TAG, "Command CALL [ FAILURE ]: " + callId);
                Log.e(TAG, "onError: " + error.toString());

                notifyInternalObservers(CallEvent.CANCELED, getCallById(callId), new Reason(Reason.Event.CANCELED, "Call command error."));
            }
        });
    }

    private void answerCommand(final String callId, final boolean media) {
        Log.d(TAG, "answerCommand() called with: callId = [" + callId + "]" );

        // An unknown call raises an internal ERROR and nothing is pushed.
        if (getCallById(callId) == null) {
            notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.CLIENT_ERROR, "10705"));
            return;
        }

        Log.v(TAG, "Command ANSWER [ START ]: " + callId);
        grid.getSophoChannelInternal().push("answer", CallMapper.mapAnswerToJsonNode(getCallById(callId)), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command ANSWER [ OK ]: " + callId);
                // Local answer state, active flag and ticker are set before observers hear ANSWER,
                // so they see the final state.
                answerCallCommand(callId);

                notifyObservers(CallEvent.ANSWER, getCallById(callId));
                notifyInternalObservers(CallEvent.ANSWER, getCallById(callId));

                // media comes from onReadyToAnswer; when true, an SDP offer is sent after the
                // answer succeeds.
                if (media) {
                    sendOfferMedia(callId);
                }
            }

            @Override
            public void onError(GridError error) {
                Log.v(TAG, "Command ANSWER [ FAILURE ]: " + callId);
                Log.e(TAG, "onError: " + error.toString());
                // Terminate the call right away with a cancelled event.
                cancelCallCommand(callId);
                notifyInternalObservers(CallEvent.CANCELED, getCallById(callId), new Reason(Reason.Event.BUSY, "Answer command error."));
            }
        });
    }

    private void sendOfferMedia(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        // createMediaOfferPayload may return null; mediaCommand then sends nothing.
        mediaCommand(callControl.createMediaOfferPayload());
    }

    /**
     * Marks the control answered and makes it the only active call. For example, if call A was
     * active and B is answered, A is flagged inactive and B active.
     */
    private void answerCallCommand(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.answerCommand();

        if (getActiveCallControl() != null) {
            flagAllCallsInactive();
        }

        callControl.setActive(true);

        toggleCallDurationTimer();
    }

    private void ringingCommand(final String callId) {
        Log.v(TAG, "Command RINGING [ START ]: " + callId);
        grid.getSophoChannelInternal().push("ringing", CallMapper.mapRingingToJsonNode(callId), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command RINGING [ OK ]: " + callId);
                // The local ringing state is applied only after the server accepts the ringing
                // command.
                ringingCallCommand(callId);

                // Throw an internal event to the bus when a ringing call is initiated.
                EventBus.getDefault().post(new BusCallEvent(getCallById(callId), true));

                notifyObservers(CallEvent.CALL_INCOMING, getCallById(callId));
                notifyInternalObservers(CallEvent.CALL_INCOMING, getCallById(callId));
            }

            @Override
            public void onError(GridError error) {
                Log.v(TAG, "Command RINGING [ FAILURE ]: " + callId);
                Log.e(TAG, "onError: " + error.toString());
                // Terminate the call right away with a cancelled event.
                cancelCallCommand(callId);
                // The BUSY reason makes subscribers see REJECT for a ringing failure.
                notifyInternalObservers(CallEvent.CANCELED, getCallById(callId), new Reason(Reason.Event.BUSY, "Ringing command error."));
            }
        });
    }

    private void ringingCallCommand(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.ringingCommand();
    }

    private void byeCommand(final Call call) {
        String callId = call.getCallId();
        Log.v(TAG, "Command BYE [ START ]: " + callId);
        // The call is torn down locally and removed through the internal BYE before the push, so
        // it ends here whatever the server answers; the push result is ignored.
        byeCallCommand(callId);
        notifyInternalObservers(CallEvent.BYE, call, new Reason(Reason.Event.BYE));
        grid.getSophoChannelInternal().push("bye", CallMapper.mapByeToJsonNode(callId), new PushCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(GridError error) {
            }
        });
    }

    private void byeCallCommand(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.byeCommand();
    }

    private synchronized void cancelCommand(final Call call) {
        String callId = call.getCallId();
        // Local ringing audio is stopped before teardown, because a cancelled call may still be
        // ringing.
        GridAudioManager.INSTANCE.stopRinging();
        Log.v(TAG, "Command CANCEL [ START ]: " + callId);
        cancelCallCommand(callId);
        notifyInternalObservers(CallEvent.CANCELED, call, new Reason(Reason.Event.CANCELED));
        grid.getSophoChannelInternal().push("cancel", CallMapper.mapCancelToJsonNode(callId), new PushCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(GridError error) {
            }
        });
    }

    private void cancelCallCommand(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.cancelCommand();
    }

    private void rejectCommand(final String callId) {
        Log.v(TAG, "Command REJECT [ START ]: " + callId);

        // Without a call control, the reject command is still sent to sopho.
        if (getCallById(callId) == null) {
            Log.d(TAG, "rejectCommand() called with: callId = [" + callId + "], call control is null.");

            grid.getSophoChannelInternal().push("reject", CallMapper.mapRejectToJsonNode(callId), new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.v(TAG, "Command REJECT [ OK ]: " + callId);
                }

                @Override
                public void onError(GridError error) {
                    Log.e(TAG, "Command REJECT [ FAILURE ]: " + callId);
                }
            });

            return;
        }

        // An INVITING call is torn down locally before the push. In any other state, teardown
        // waits for the push result and happens on both success and error. Both paths use a
        // CANCELED reason, so subscribers see CANCELED.
        if (getCall(callId).getCallState().equals(CallState.INVITING)) {
            rejectCallCommand(callId);
            notifyInternalObservers(CallEvent.REJECT, getCallById(callId), new Reason(Reason.Event.CANCELED));

            grid.getSophoChannelInternal().push("reject", CallMapper.mapRejectToJsonNode(callId), new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.v(TAG, "Command REJECT [ OK ]: " + callId);
                }

                @Override
                public void onError(GridError error) {
                    Log.e(TAG, "Command REJECT [ FAILURE ]: " + callId);
                }
            });
        } else {
            grid.getSophoChannelInternal().push("reject", CallMapper.mapRejectToJsonNode(callId), new PushCallback() {
                @Override
                public void onSuccess() {
                    Log.v(TAG, "Command REJECT [ OK ]: " + callId);
                    rejectCallCommand(callId);
                    notifyInternalObservers(CallEvent.REJECT, getCallById(callId), new Reason(Reason.Event.CANCELED));
                }

                @Override
                public void onError(GridError error) {
                    Log.e(TAG, "Command REJECT [ FAILURE ]: " + callId);
                    Log.e(TAG, "onError: " + error.toString());
                    rejectCallCommand(callId);
                    notifyInternalObservers(CallEvent.REJECT, getCallById(callId), new Reason(Reason.Event.CANCELED, "Reject command error."));
                }
            });
        }
    }

    private void rejectCallCommand(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.rejectCommand();
    }

    private void holdCommand(final String callId, final Callback callback) {
        Log.v(TAG, "Command HOLD [ START ]: " + callId);
        // Local hold state changes only after the server accepts; HOLD goes to public subscribers
        // only, and the caller's callback runs last.
        grid.getSophoChannelInternal().push("hold", HoldPayloadMapper.mapHoldToJsonNode(callId), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command HOLD [ OK ]: " + callId);
                holdCallCommand(callId);

                notifyObservers(CallEvent.HOLD, getCallById(callId));

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command HOLD [ FAILURE ]: " + callId);
                Log.e(TAG, "onError: " + error.toString());
                // On failure, the call state stays as it was, an internal ERROR is raised and the
                // callback's onError runs.
                notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "10702"));

                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    private void holdCallCommand(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.holdCommand();
    }

    private void unholdCommand(final String callId) {
        Log.v(TAG, "Command UNHOLD [ START ]: " + callId);
        // As with hold, local unhold state changes only after the server accepts.
        grid.getSophoChannelInternal().push("unhold", HoldPayloadMapper.mapHoldToJsonNode(callId), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command UNHOLD [ OK ]: " + callId);
                unholdCallCommand(callId);

                notifyObservers(CallEvent.UNHOLD, getCallById(callId));
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command UNHOLD [ FAILURE ]: " + callId);
                Log.e(TAG, "onError: " + error.toString());
                notifyInternalObservers(CallEvent.ERROR, ErrorBuilder.build(ErrorType.SERVER_ERROR, "10703"));
            }
        });
    }

    private void unholdCallCommand(String callId) {
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.unholdCommand();
    }

    private void mediaCommand(final MediaPayload mediaPayload) {
        // A null payload is ignored, for example when createMediaOfferPayload had nothing to
        // offer.
        if (mediaPayload == null) {
            return;
        }

        Log.v(TAG, "Command MEDIA [ START ]");
        grid.getSophoChannelInternal().push("media", MediaPayloadMapper.mapMediaToJsonNode(mediaPayload), new PushCallback() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Command MEDIA [ OK ]");
                Log.d(TAG, "media answer onSuccess() called");
            }

            @Override
            public void onError(GridError error) {
                Log.e(TAG, "Command MEDIA [ FAILURE ]");
                Log.e(TAG, "onError: " + error.toString());
                // A failed media push ends the call locally with a CANCELED reason.
                notifyInternalObservers(CallEvent.CANCELED, getCallById(mediaPayload.getCallId()), new Reason(Reason.Event.CANCELED, "Media command error."));
            }
        });
    }
    // endregion Call and call control commands

    private void removeCallControl(String callId) {
        // Dispose happens before removal; removeCall then stops the ticker if this was the last
        // call.
        CallControl callControl = getCallControlById(callId);

        if (callControl == null) {
            return;
        }

        callControl.dispose();
        removeCall(callId);
    }

    /**
     * Returns the softphone domain from the sopho join params and the endpoint from settings. A
     * missing grid, channel or state leaves that part as an empty string. For example, both
     * present gives ("d1", "e1@d1").
     */
    protected Pair<String, String> getDomainAndEndpoint() {
        String domain = "";
        String endpoint_id = "";

        if (grid != null) {
            SophoChannel sophoChannel = grid.getSophoChannelInternal();

            if (sophoChannel != null) {
                SophoJoinParams sophoJoinParams = sophoChannel.getSophoJoinParams();

                if (sophoJoinParams != null) {
                    domain = sophoJoinParams.getSoftphoneDomain();
                } else {
                    Log.e(TAG, "Sopho join params is null!");
                }
            } else {
                Log.e(TAG, "Sopho channel is null!");
            }

            SettingsChannel settingsChannel = grid.getSettingsChannelInternal();

            if (settingsChannel != null) {
                SettingsState settingsState = settingsChannel.getSettingsState();

                if (settingsState != null) {
                    endpoint_id = settingsState.getValue(SettingsState.SOFTPHONE_ENDPOINT);
                } else {
                    Log.e(TAG, "Settings state is null!");
                }
            } else {
                Log.e(TAG, "Settings channel is null!");
            }
        } else {
            Log.e(TAG, "Grid controller is null!");
        }

        return new Pair<>(domain, endpoint_id);
    }

    /**
     * Accepts a new incoming call only with no GSM call, domain and endpoint present, fewer than
     * two tracked calls, and every tracked call ESTABLISHED. For example, one established call
     * gives true, while one still ringing gives false.
     */
    public synchronized boolean canReceiveCall() {
        if (isGsmCallActive()) {
            return false;
        }

        String domain;
        String endpoint_id;

        Pair<String, String> domainAndEndpoint = getDomainAndEndpoint();

        domain = domainAndEndpoint.first;
        endpoint_id = domainAndEndpoint.second;

        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(endpoint_id)) {
            Log.e(TAG, "[ ERROR: " + String.format("Empty parameters [ %s ][ %s ][ 1 ]", domain, endpoint_id) + " ]");

            return false;
        }

        if (!mCallControlList.isEmpty()) {
            if (mCallControlList.size() == 2) {
                return false;
            }

            for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
                if (callControl.getCall().getCallState() != CallState.ESTABLISHED) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isGsmCallActive() {
        // Any telephony state other than IDLE, whether ringing or off-hook, counts as an active
        // cellular call.
        if (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Log.d(TAG, "isGsmCallActive() called: [ gms call is active ]");
            return true;
        }

        return false;
    }

    // region Call Manager collections
    protected synchronized void addCall(CallControl callControl) {
        // A duplicate call id replaces the existing control without disposing it.
        mCallControlList.put(callControl.getCallId(), callControl);
    }

    protected synchronized void removeCall(String callId) {
        mCallControlList.remove(callId);
        toggleCallDurationTimer();
    }
    // endregion Call Manager collections

    // region Call timers
    protected void toggleCallDurationTimer() {
        // The ticker starts when the map is non-empty and stops when it is empty. On the timer
        // thread it calls onTick for a snapshot of every call, first at once and then every 200
        // ms.
        if (!mCallControlList.isEmpty()) {
            Log.v(TAG, "Toggle ticking callDurationTimer [ ON ]");
            if (callDurationTimer == null) {
                callDurationTimer = new Timer();
                callDurationTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        List<CallControl> callControls = new LinkedList<>();
                        callControls.addAll(mCallControlList.values());

                        for (CallControl callControl : callControls) {
                            mCallControlListener.onTick(callControl.getCallId());
                        }
                    }
                }, 0, TICK_INTERVAL);
            } else {
                Log.v(TAG, "Toggle ticking callDurationTimer [ ON ]: already on.");
            }
        } else {
            Log.v(TAG, "Toggle ticking callDurationTimer [ OFF ]");
            if (callDurationTimer != null) {
                callDurationTimer.cancel();
                callDurationTimer.purge();
                callDurationTimer = null;
            } else {
                Log.v(TAG, "Toggle ticking callDurationTimer [ OFF ]: already off.");
            }
        }
    }

    /**
     * isOn true starts a one-shot timer unless one already runs; false cancels and clears it.
     */
    private void toggleCallTimeoutTimer(boolean isOn) {
        if (isOn) {
            Log.v(TAG, "Toggle ticking callTimeoutTimer [ ON ]");
            if (callTimeoutTimer == null) {
                callTimeoutTimer = new Timer();
                callTimeoutTimer.schedule(new TimerTask() {
                    public void run() {
                        Log.v(TAG, "scheduled callTimeoutTimer called");
                        // Iterate over a copy, ending a call removes it from the map.
                        for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
                            // Only calls that were never answered are ended; established calls
                            // survive the timeout.
                            if (callControl.getCall().getCallState() == CallState.INVITING || callControl.getCall().getCallState() == CallState.RINGING || callControl.getCall().getCallState() == CallState.INCOMING) {
                                endCall(callControl.getCall());
                            }
                        }
                    }
                }, CALL_TIMEOUT_INTERVAL);
            } else {
                Log.v(TAG, "Toggle ticking callTimeoutTimer [ ON ]: already on.");
            }
        } else {
            Log.v(TAG, "Toggle ticking callTimeoutTimer [ OFF ]");
            if (callTimeoutTimer != null) {
                callTimeoutTimer.cancel();
                callTimeoutTimer.purge();
                callTimeoutTimer = null;
            } else {
                Log.v(TAG, "Toggle ticking callTimeoutTimer [ OFF ]: already off.");
            }
        }
    }
    // endregion Call timers

    // region PhoneStateListener

    @Override
    public void onPhoneStateChanged(int lastState, int newState) {
        // Phone state changes are ignored when no softphone call is tracked.
        if (mCallControlList.isEmpty()) {
            return;
        }

        Log.d(TAG, "onPhoneStateChanged() called with: lastState = [" + lastState + "], newState = [" + newState + "]");

        switch (newState) {
            case TelephonyManager.CALL_STATE_IDLE:
                handlePhoneStateIdle();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                handlePhoneStateChanges();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK right after RINGING means the ringing cellular call was answered, and
                // that case was already handled when it started ringing.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    handlePhoneStateChanges();
                }
                break;
        }
    }

    /**
     * A cellular call takes priority. The established active call is held; every unanswered call
     * is cancelled or rejected, as is any active outgoing call still ringing.
     */
    public void handlePhoneStateChanges() {
        Call call;

        // Iterate over a copy, ending or rejecting a call removes it from the map.
        for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
            call = getCallById(callControl.getCallId());

            if (call == null) {
                // A missing call ends the whole pass, not just this entry.
                return;
            }

            // 1). If it is the active call
            if (callControl.isActive()) {
                if (call.getCallState() == CallState.ESTABLISHED) {

                    if (!call.isLocalHeld()) {
                        holdCall(call);
                        // The GSM flag is set as soon as the hold request is sent, so
                        // handlePhoneStateIdle knows which call to resume.
                        call.setIsGsmHeld(true);
                    }
                } else {
                    if (call.getCallState() == CallState.RINGING) {
                        if (call.getCallDirection() == Call.CallDirection.OUTGOING) {
                            endCall(call);
                        } else if (call.getCallDirection() == Call.CallDirection.INCOMING) {
                            rejectCall(call);
                        }
                    } else if (call.getCallState() == CallState.INVITING) {
                        endCall(call);
                    } else if (call.getCallState() == CallState.INCOMING) {
                        rejectCall(call);
                    }
                }
            }
            // 2). If it is an inactive call
            else {
                // Inactive outgoing calls in RINGING and inactive established calls are left as
                // they are.
                if (call.getCallState() == CallState.RINGING) {
                    if (call.getCallDirection() == Call.CallDirection.INCOMING) {
                        rejectCall(call);
                    }
                } else if (call.getCallState() == CallState.INVITING) {
                    endCall(call);
                } else if (call.getCallState() == CallState.INCOMING) {
                    rejectCall(call);
                }
            }
        }
    }

    /**
     * When the cellular call ends, only the active call that was held for it is resumed, and the
     * GSM flag is then cleared on every call.
     */
    public void handlePhoneStateIdle() {
        Call call;

        for (CallControl callControl : new ArrayList<>(mCallControlList.values())) {
            call = getCallById(callControl.getCallId());

            if (call == null) {
                return;
            }

            if (callControl.isActive() && call.isGsmHeld()) {
                if (call.isLocalHeld()) {
                    unholdCall(call);
                }
            }

            call.setIsGsmHeld(false);
        }
    }
    // endregion PhoneStateListener

    @Override
    public boolean isWithSoftphone() {
        // False when no settings are loaded yet.
        return SettingsStateProvider.INSTANCE.getSettings() != null && SettingsStateProvider.INSTANCE.getSettings().hasAccountWithSopho();
    }

    private boolean areSophoParamsProvided() {
        Pair<String, String> domainAndEndpoint = getDomainAndEndpoint();

        String domain = domainAndEndpoint.first;
        String endpoint_id = domainAndEndpoint.second;

        // Returns true when either value is missing, so true means the call cannot be placed.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(endpoint_id)) {
            Log.e(TAG, "[ ERROR: " + String.format("Empty parameters [ %s ][ %s ][ 1 ]", domain, endpoint_id) + " ]");
            return true;
        }

        return false;
    }

    /**
     * Compares the number with the part of the EXTENSION setting before '@'. For example,
     * extension "201@d1" matches number "201"; an extension without '@' is compared whole.
     */
    private boolean isCallingSelf(String number) {
        SettingsState settingsState = grid.getSettingsChannelInternal().getSettingsState();

        if (settingsState != null) {
            String extension = settingsState.getValue(SettingsState.EXTENSION);

            if (extension != null) {
                String[] parts = extension.split("@");

                if (parts.length > 0) {
                    if (parts[0] != null) {
                        Log.d(TAG, "[ isCallingSelf: " + String.format("Extension [ %s ]", parts[0]) + " ]");
                        return parts[0].equals(number);
                    }
                }
            }
        }

        return false;
    }

    @Override
    public Set<CallListener> getSubscribers() {
        return mSubscriberList;
    }

    @Override
    public boolean isBluetoothHeadsetAvailable() {
        return GridAudioManager.INSTANCE.isBluetoothDeviceAvailableForAudio();
    }

    @Override
    public void enableCalls(boolean enableCalls) throws GeneralSecurityException {
        // The preference is stored first, so callsEnabled and later connection events follow the
        // new value.
        grid.getSharedPreferencesManagerInternal().setSharedPreference(SharedPreferencesManagerImpl.PREF_ENABLE_CALLS, enableCalls);

        if (enableCalls) {
            joinSophoChannels();
        } else {
            leaveSophoChannels();
        }
    }

    @Override
    public void enableIncomingCalls(boolean enable) throws GeneralSecurityException {
        // Stores the flag that incomingCallsEnabled reads in the call listener's mobile-device
        // check.
        grid.getSharedPreferencesManagerInternal().setSharedPreference(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE_OVERRIDE, enable);
    }

    @Override
    public boolean incomingCallsEnabled() {
        try {
            // Defaults to true when never set; a preference read failure is logged and returns
            // false.
            return grid.getSharedPreferencesManagerInternal().getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE_OVERRIDE, true);
        } catch (GeneralSecurityException exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }

        return false;
    }

    @Override
    public boolean callsEnabled() {
        try {
            // Defaults to true when never set; a read failure returns false, which stops joins
            // from onConnected and settings updates.
            return grid.getSharedPreferencesManagerInternal().getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_ENABLE_CALLS, true);
        } catch (GeneralSecurityException exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }

        return false;
    }

    private void joinSophoChannels() {
        // Enables the sopho channel and subscribes the notification manager to the "call" service.
        grid.getSophoChannelInternal().onSophoEnable();
        Log.v(TAG, "subscribeToService: CALL, joinSophoChannels");
        grid.getNotificationManager().subscribeToService("call");
    }

    private void leaveSophoChannels() {
        // Disables the sopho channel and unsubscribes from the "call" service, even when they were
        // not joined.
        grid.getSophoChannelInternal().onSophoDisable();
        Log.d(TAG, "unsubscribeToService: CALL, leaveSophoChannels");
        grid.getNotificationManager().unsubscribeFromService("call");
    }

    private boolean isMobileDeviceAvailable() {
        try {
            // Defaults to false, so incoming calls are ignored only when this flag has been stored
            // as true.
            return grid.getSharedPreferencesManagerInternal().getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_MOBILE_DEVICE, false);
        } catch (GeneralSecurityException exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }

        return false;
    }
}
