/*
 * Shows the call transfer panel. It offers a blind transfer, reached through the dialer, phone
 * book or roster callbacks, and an attended transfer that joins the active call with the inactive
 * one. The attended button is enabled only when an inactive call exists and the call manager
 * reports it can be transferred attended. This is rechecked when the view is created, on each
 * resume, and whenever the subscribed call listener hears that a call was answered or ended.
 * Clicking attended swaps the blind group for a confirmation group, and confirming asks the call
 * manager for the transfer; navigation choices go to the hosting activity, which must implement
 * ForwardCallback.
 */
package io.summa.coligo.softphone.fragment.call;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.call.CallListener;
import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.Reason;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.BaseFragment;
import io.summa.coligo.softphone.fragment.call.callback.ForwardCallback;

public class ForwardFragment extends BaseFragment {

    public static final String TAG = ForwardFragment.class.getSimpleName();

    @BindView(R.id.tvAttendedCheck)
    TextView mTvAttendedCheckText;

    @BindView(R.id.btnBlind)
    Button mBtnBlind;

    @BindView(R.id.btnAttended)
    Button mBtnAttend;

    @BindView(R.id.forwardBlindVisibilityGroup)
    Group mForwardBlindVisibilityGroup;

    @BindView(R.id.forwardAttendedVisibilityGroup)
    Group mAttendedVisibilityGroup;

    @BindView(R.id.btnBackToCall)
    Button mBtnBackToCall;

    ForwardCallback mCallback;

    /**
     * Subscribed in onCreateView and unsubscribed in onDestroyView, so call events reach the panel
     * only while its view exists.
     */
    private CallListener mCallListener = new CallListenerAdapter() {

        @Override
        public void onAnswered(final Call call) {
            // Events can arrive after the fragment has left its activity or while that activity is
            // finishing; they are then ignored.
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            // invalidateAttendedState changes button state and text, so it is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateAttendedState();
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
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            invalidateAttendedState();
                        }
                    }
            );
        }
    };

    private Unbinder mUnbinder;

    public static ForwardFragment newInstance() {
        return new ForwardFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (ForwardCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString()
                    + " must implement ForwardCallback");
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
        View rootView = inflater.inflate(R.layout.call_panel_forward, container, false);
        mUnbinder = ButterKnife.bind(this, rootView);
        // Subscribing before the first invalidateAttendedState means a call answered or ended
        // after that check still refreshes the button.
        getGrid().getCallManager().subscribe(mCallListener);

        invalidateAttendedState();

        // The panel opens in blind mode; toggleTransferButtonColor then styles the blind button as
        // selected.
        mForwardBlindVisibilityGroup.setVisibility(View.VISIBLE);
        toggleTransferButtonColor();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribed before unbinding so that no further event tries to update released views.
        getGrid().getCallManager().unsubscribe(mCallListener);
        super.onDestroyView();
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @Override
    public void onResume() {
        // Call state may change while the panel is not resumed, so the attended button is
        // rechecked each time.
        invalidateAttendedState();
        super.onResume();
    }

    @OnClick(R.id.btnBackToCall)
    public void onBackToCall() {
        if (mCallback != null) {
            mCallback.onBackToCallClicked();
        }
    }

    @OnClick(R.id.btnDialerForward)
    public void onDialerForward() {
        if (mCallback != null) {
            mCallback.onBlindDialerClicked();
        }
    }

    @OnClick(R.id.btnAttendedCancel)
    public void onAttendedCancel() {
        // Hides both option groups and brings back the back-to-call button.
        mForwardBlindVisibilityGroup.setVisibility(View.GONE);
        mAttendedVisibilityGroup.setVisibility(View.GONE);
        mBtnBackToCall.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btnAttendedForward)
    public void onAttendedForward() {
        // Both calls are needed because the transfer pairs the active call's id with the inactive
        // call's id.
        if (getActiveCall() == null || getInactiveCall() == null) {
            Log.e(TAG, "onAttendedForward: active or inactive call null");
            return;
        }
        getGrid().getCallManager().transferCallAttended(getActiveCall().getCallId(),
        getInactiveCall().getCallId());
        // The callback fires right after the transfer request is issued; the outcome of the
        // transfer is not awaited here.
        if (mCallback != null) {
            mCallback.onAttendedForwardClicked();
        }
    }

    @OnClick(R.id.btnPhoneBook)
    public void onBtnPhonebookClick() {
        if (mCallback != null) {
            mCallback.onPhoneBookForwardClicked();
        }
    }

    @OnClick(R.id.btnRoster)
    public void onBtnRosterClick() {
        if (mCallback != null) {
            mCallback.onRosterForwardClicked();
        }
    }

    @OnClick(R.id.btnAttended)
    public void onAttended() {
        Call inactiveCall = getInactiveCall();
        if (inactiveCall == null) {
            Log.e(TAG, "onAttended: inactive call does not exist.");
            return;
        }
        // The confirmation text shows the inactive call's remote number, replacing the remote name
        // that invalidateAttendedState put there.
        setTransferText(inactiveCall.getRemote().getNumber());
        mForwardBlindVisibilityGroup.setVisibility(View.GONE);
        mAttendedVisibilityGroup.setVisibility(View.VISIBLE);
        // Back-to-call stays hidden while the confirmation is shown; onAttendedCancel restores it.
        mBtnBackToCall.setVisibility(View.GONE);
        toggleTransferButtonColor();
    }

    private void toggleTransferButtonColor() {
        // A button looks selected when its group is visible. For example, after onAttended the
        // blind group is GONE and the attended group VISIBLE, so btnBlind gets blue_button_states
        // with half_baked text while btnAttended gets blue_button_state_selected with white_two
        // text.
        mBtnBlind.setBackground(mForwardBlindVisibilityGroup.getVisibility() == View.VISIBLE
                ? getResources().getDrawable(R.drawable.blue_button_state_selected)
                : getResources().getDrawable(R.drawable.blue_button_states));
        mBtnBlind.setTextColor(mForwardBlindVisibilityGroup.getVisibility() == View.VISIBLE
                ? getResources().getColor(R.color.white_two)
                : getResources().getColor(R.color.half_baked));
        // A disabled attended button keeps whatever style it already had.
        if (mBtnAttend.isEnabled()) {
            mBtnAttend.setBackground(mAttendedVisibilityGroup.getVisibility() == View.VISIBLE
                    ? getResources().getDrawable(R.drawable.blue_button_state_selected)
                    : getResources().getDrawable(R.drawable.blue_button_states));
            mBtnAttend.setTextColor(mAttendedVisibilityGroup.getVisibility() == View.VISIBLE
                    ? getResources().getColor(R.color.white_two)
                    : getResources().getColor(R.color.half_baked));
        }
    }

    private void setTransferText(String number) {
        // The given text is inserted into the dialog_forward_message string and the result is set
        // on mTvAttendedCheckText.
        HeapInternal.suppress_android_widget_TextView_setText(
                mTvAttendedCheckText,
                String.format(getResources().getString(R.string.dialog_forward_message),
                        number)
        );
    }

    private void invalidateAttendedState() {
        Call inactiveCall = getInactiveCall();
        // Without an inactive call, or when the call manager refuses, the button is disabled and
        // the existing text is left unchanged.
        if (inactiveCall != null && getGrid().getCallManager().ableToTransferAttended(
                inactiveCall.getCallId())) {
            mBtnAttend.setEnabled(true);
            setTransferText(inactiveCall.getRemote().getName());
        } else {
            mBtnAttend.setEnabled(false);
        }
    }
}
