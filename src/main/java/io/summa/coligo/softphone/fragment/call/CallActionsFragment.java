/*
 * Shows the in-call control panel and keeps its button images and enabled state in step with the
 * active call. End, hold, mute and speaker clicks act on the call manager directly. Forward,
 * dialer and device clicks go to the host activity through the CallActionsCallback it must
 * implement. A call listener is subscribed in onCreateView and removed in onDestroyView; it reacts
 * to answer, end, hold, unhold and active-call toggle events by refreshing the buttons on the UI
 * thread. The button fields are filled by ButterKnife.bind and cleared on unbind, so every UI
 * helper checks them for null first.
 */
package io.summa.coligo.softphone.fragment.call;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import io.summa.coligo.grid.call.CallListener;
import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.grid.model.Reason;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.BaseFragment;
import io.summa.coligo.softphone.fragment.call.callback.CallActionsCallback;
import io.summa.coligo.softphone.widget.dialog.DialDialogFragment;

@SuppressWarnings("unused")
public class CallActionsFragment extends BaseFragment {

    public static final String TAG = "CallActionsFragment";

    private DialDialogFragment dialDialogFragment;

    /**
     * Host activity, cast in onAttach and set back to null in onDetach, which is why each handler
     * that uses it checks for null.
     */
    private CallActionsCallback mCallback;

    @BindView(R.id.ibEndCall)
    ImageButton mEndCall;
    @BindView(R.id.ibDialer)
    ImageButton mDialerButton;
    @BindView(R.id.ibHold)
    ImageButton mHold;
    @BindView(R.id.ibMute)
    ImageButton mIbMute;
    @BindView(R.id.ibSpeaker)
    ImageButton mIbSpeaker;
    @BindView(R.id.ibForward)
    ImageButton mibForward;
    @BindView(R.id.ibDevice)
    ImageButton mIbDevice;

    /**
     * Returned by ButterKnife.bind in onCreateView; unbinding in onDestroyView sets the button
     * fields to null, so the helpers below must tolerate missing views.
     */
    private Unbinder mUnbinder;

    public static CallActionsFragment newInstance() {
        return new CallActionsFragment();
    }

    /**
     * Each callback returns early when there is no activity or it is finishing. Otherwise it posts
     * the button update through runOnUiThread so view changes happen on the UI thread.
     */
    private CallListener mCallListener = new CallListenerAdapter() {

        @Override
        public void onAnswered(Call call) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateButtonsState();
                }
            });
        }

        @Override
        public void onEndCall(Call call, Reason reason) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateButtonsState();
                }
            });
        }

        @Override
        public void onHold(final Call call) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hold changes on a call other than the active one are ignored, so a
                    // background call cannot overwrite the hold icon.
                    if (isActiveCall(call)) {
                        setHold(call.isLocalHeld());
                    }
                }
            });
        }

        @Override
        public void onUnhold(final Call call) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isActiveCall(call)) {
                        setHold(call.isLocalHeld());
                    }
                }
            });

        }

        @Override
        public void onActiveCallToggle() {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateButtonsState();
                }
            });
        }

    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement CallActionsCallback fails here at attach time rather
            // than at its first forward, dialer or device click.
            mCallback = (CallActionsCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString()
                    + " must implement CallActionsCallback");
        }
    }

    @Override
    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_panel_default, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        // Syncs the buttons with the current call before subscribing, so the panel is correct even
        // if no event ever arrives.
        invalidateButtonsState();
        getGrid().getCallManager().subscribe(mCallListener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the subscribe in onCreateView. A refresh already posted to the UI thread can
        // still run after unbind; the null checks in the helpers absorb that.
        getGrid().getCallManager().unsubscribe(mCallListener);
        super.onDestroyView();
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the active call whenever the fragment returns to the foreground.
        invalidateButtonsState();
    }

    @OnClick(R.id.ibEndCall)
    public void onEndCall() {
        Call call = getActiveCall();
        // With no active call the click does nothing.
        if (call != null) {
            getGrid().getCallManager().endCall(call);
        }

    }

    @OnClick(R.id.ibForward)
    public void onForwardCall() {
        if (mCallback != null) {
            mCallback.onForwardCallClicked();
        }
    }

    @OnClick(R.id.ibDialer)
    public void onDialerClicked() {
        if (mCallback != null) {
            mCallback.onDTMFClicked();
        }
    }

    @OnClick(R.id.ibHold)
    public void onHoldCall() {
        Call call = getActiveCall();
        if (call == null) {
            Log.e(TAG, "onHoldCall: active call is null");
            return;
        }

        ICallManager manager = getGrid().getCallManager();
        // Flips the current local hold flag: a held call is resumed, any other call is put on
        // hold.
        if (call.isLocalHeld()) {
            manager.unholdCall(call);
        } else {
            manager.holdCall(call);
        }
        // UI update will be executed by CallListener.
    }

    @OnClick(R.id.ibMute)
    public void onMuteCall() {
        Call call = getActiveCall();
        if (call == null) {
            Log.e(TAG, "onMuteCall: active call is null");
            return;
        }
        // The value returned by toggleMute is taken as the new mute state and applied to the icon
        // right away. No listener event is involved for mute.
        boolean isMuted = getGrid().getCallManager().toggleMute(call.getCallId());

        setMute(isMuted);

    }

    @OnClick(R.id.ibSpeaker)
    public void onSpeakerClicked() {
        Call call = getActiveCall();
        if (call == null) {
            Log.e(TAG, "onSpeakerClicked: active call is null");
            return;
        }

        // Speaker works like mute: the returned flag is applied to the icon at once.
        boolean isSpeakerOn = getGrid().getCallManager().toggleSpeaker(call.getCallId());
        setSpeaker(isSpeakerOn);
    }

    @OnClick(R.id.ibDevice)
    public void onIbDevice() {
        if (mCallback != null) {
            mCallback.onDeviceSwitchClicked();
        }
    }

    /**
     * A muted call shows the fixed selected icon; otherwise the mute_states drawable is restored.
     * The speaker and hold helpers below follow the same pattern.
     */
    private void setMute(boolean isMuted) {
        if (mIbMute == null) {
            Log.e(TAG, "setMute: view is null.");
            return;
        }
        if (isMuted) {
            mIbMute.setImageResource(R.drawable.ic_mic_mute_selected);
        } else {
            mIbMute.setImageResource(R.drawable.mute_states);
        }
    }

    private void setSpeaker(boolean isSpeakerOn) {
        if (mIbSpeaker == null) {
            Log.e(TAG, "setSpeaker: view is null.");
            return;
        }
        if (isSpeakerOn) {
            mIbSpeaker.setImageResource(R.drawable.ic_volume_up_selected);
        } else {
            mIbSpeaker.setImageResource(R.drawable.speaker_states);
        }
    }

    private void setHold(boolean isOnHold) {
        if (mHold == null) {
            Log.e(TAG, "setHold: view is null.");
            return;
        }
        if (isOnHold) {
            mHold.setImageResource(R.drawable.ic_hold_selected);
        } else {
            mHold.setImageResource(R.drawable.hold_states);
        }
    }

    /**
     * The enabled state changes only when all five views exist. The end-call and speaker buttons
     * are never disabled here, so ending a call stays possible whatever the call state.
     */
    private void enableButtons(boolean isEnabled) {
        if (mibForward == null
                || mIbMute == null
                || mHold == null
                || mDialerButton == null
                || mIbDevice == null) {
            return;
        }
        mibForward.setEnabled(isEnabled);
        mIbMute.setEnabled(isEnabled);
        mHold.setEnabled(isEnabled);
        mDialerButton.setEnabled(isEnabled);
        mIbDevice.setEnabled(isEnabled);
    }

    /**
     * Only an ESTABLISHED active call updates the icons and enables the buttons. With no call, or
     * any other state, the icons keep their last values and only the buttons are disabled. For
     * example, an established call that is muted and not held gets the selected mute icon, the
     * normal hold icon and enabled buttons.
     */
    private void invalidateButtonsState() {
        Call call = getActiveCall();
        if (call != null && call.getCallState() == CallState.ESTABLISHED) {
            setMute(call.isMicMuted());
            setHold(call.isLocalHeld());
            setSpeaker(call.isSpeakerEnabled());
            enableButtons(true);
        } else {
            enableButtons(false);
        }
    }

    /**
     * Compares call ids rather than references, so a different Call object for the same call still
     * matches; the result is false when there is no active call.
     */
    private boolean isActiveCall(Call call) {
        Call activeCall = getActiveCall();
        return activeCall != null && activeCall.getCallId().equals(call.getCallId());
    }
}
