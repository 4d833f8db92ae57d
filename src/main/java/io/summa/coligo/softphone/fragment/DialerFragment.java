/*
 * A reusable dial pad that runs in one of four modes (BLIND, DIALER, ADD_CALL, DTMF), chosen from
 * its arguments by newInstance and read back in onCreateView. Keypad presses append digits to the
 * number field and may play DTMF tones. The call button places an ordinary call, makes a blind
 * transfer of the first active call, or, when the field is empty, refills it from call history.
 * Auth and Sopho connection listeners registered in onCreateView and removed in onDestroyView keep
 * the call button's enabled state and the DIALER error panel in line with the connection. The
 * hosting activity is told of results through IDialerFragmentCallback.
 */
package io.summa.coligo.softphone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.SophoConnectionManager;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.callhistory.CallLogProvider;
import io.summa.coligo.grid.callhistory.clients.CallHistory;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.sopho.SophoConnectionListener;
import io.summa.coligo.grid.sopho.SophoState;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.dialer.AppCompatDialerEditText;
import io.summa.coligo.softphone.widget.dialer.DialerView;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("all")
public class DialerFragment extends BaseFragment implements TextWatcher {

    public final static String TAG = "DialerFragment";
    @BindView(R.id.etPhoneNumber)
    AppCompatDialerEditText etPhoneNumber;
    @BindView(R.id.ivBackspace)
    ImageView mBtnBackspace;
    @BindView(R.id.dialpadHolder)
    DialerView mDialerView;
    @BindView(R.id.btnBackToCall)
    Button mBtnBackToCall;
    @BindView(R.id.iBtnCall)
    ImageButton btnCall;
    @BindView(R.id.dialpadContraint)
    ConstraintLayout mCsLayout;
    @BindView(R.id.btnHide)
    Button hideButton;
    @BindView(R.id.includeDialer)
    ConstraintLayout mDialerLayout;
    @BindView(R.id.glBaselineDtmf)
    Guideline mDialerBaselineGuideline;
    @BindView(R.id.includeDTMF)
    ConstraintLayout mDTMFLayout;
    @BindView(R.id.llEmptyList)
    LinearLayout mHideDialer;
    @BindView(R.id.tvDialerErrorSmallText)
    TextView mDialerErrorSmallText;
    private IDialerFragmentCallback mCallback;
    private Unbinder mUnbinder;
    /**
     * Set once in onCreateView from the arguments; every mode-dependent branch below reads this
     * field.
     */
    private UI_STATE state;
    /**
     * Created lazily on the main looper by postDisplayToConnectionBar and reused for every delayed
     * connection-panel update.
     */
    private Handler mConnectionHandler;
    private final DialerView.OnButtonClickListener dialerButtonClickListener =
            new DialerView.OnButtonClickListener() {
                @Override
                public void onDialerButtonClicked(Character c) {
                    // Key presses with no attached activity are logged and dropped, so no tone
                    // plays and nothing is appended.
                    if (getActivity() != null) {
                        // Tones play only in DIALER and DTMF; in BLIND and ADD_CALL the digit is
                        // appended silently.
                        if (state == UI_STATE.DIALER
                                || state == UI_STATE.DTMF) {
                            getGrid().getCallManager().playDtmfSound(c.toString());
                        }
                        etPhoneNumber.append(c.toString());
                    } else {
                        Log.e(TAG, "dialer button clicked but no activity bound.");
                    }
                }
            };

    /**
     * Only disconnection matters here: losing the connection disables the call button, and the
     * other events are ignored.
     */
    AuthListener mAuthListener = new AuthListener() {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
            if (isActivityFinishing()) return;
            // Listener events are moved onto the UI thread before any view is touched.
            getActivity().runOnUiThread(() -> setCallButtonState(false));
        }

        @Override
        public void onError(GridError reason) {
        }
    };

    /**
     * Connect and disconnect both update the call button and then schedule a refresh of the DIALER
     * connection panel.
     */
    SophoConnectionListener mSophoListener = new SophoConnectionListener() {
        @Override
        public void onSophoConnected() {
            if (isActivityFinishing()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCallButtonState(true);
                    setSophoState();
                }
            });

        }

        @Override
        public void onSophoDisconnected(GridError error) {
            if (isActivityFinishing()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCallButtonState(false);
                    setSophoState();
                }
            });

        }
    };

    public DialerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement IDialerFragmentCallback; otherwise attaching fails with
        // a ClassCastException that names the context.
        try {
            mCallback = (IDialerFragmentCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString() + " must implement IDialerFragmentCallback");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the call and back actions, which null-check it, stop reaching the old host
        // after detach.
        mCallback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialer_fragment_layout, container, false);
        mUnbinder = ButterKnife.bind(this, rootView);
        // The mode is required, so a fragment built without newInstance fails here instead of
        // showing an undefined layout.
        if (getArguments() == null) {
            throw new IllegalStateException("Dialer fragment requires extra params. Throw.");
        }
        state = getUIState(getArguments());
        // Each setUp method runs before the listeners below are attached, because setUpDTMF swaps
        // etPhoneNumber and mDialerView for the copies inside the DTMF layout and the listeners
        // must go on those copies.
        switch (state) {
            case BLIND:
                setUpBlind();
                break;
            case DIALER:
                setUpMainDialer();
                break;
            case DTMF:
                setUpDTMF();
                break;
            case ADD_CALL:
                setUpAddCall();
                break;
        }
        // Initial button state: enabled only if Sopho reports CONNECTED now and the call manager
        // allows calls; the listeners below keep it current afterwards.
        setCallButtonState(getGrid().getSophoManager().getSophoStateEvent() == SophoConnectionManager.SophoStateEvent.CONNECTED);
        getGrid().getConnectionManager().subscribe(mAuthListener);
        getGrid().getSophoManager().subscribe(mSophoListener);
        etPhoneNumber.addTextChangedListener(this);
        mDialerView.setButtonClickListener(dialerButtonClickListener);

        return rootView;
    }

    private void setUpAddCall() {
        mDTMFLayout.setClickable(false);
        mDTMFLayout.setEnabled(false);
        mBtnBackToCall.setVisibility(View.GONE);
        btnCall.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.VISIBLE);
        mDialerView.setDialerTheme(false);
        mDialerView.setDtmfEnabled(true);
    }

    private void setUpDTMF() {
        // DTMF mode hides the dialer include and shows the DTMF include, then points the fields at
        // that include's views.
        mDialerLayout.setClickable(false);
        mDialerLayout.setEnabled(false);
        mDialerLayout.setVisibility(View.GONE);
        mDTMFLayout.setVisibility(View.VISIBLE);
        mDTMFLayout.setClickable(true);
        mDTMFLayout.setEnabled(true);
        // The back-to-call button inside the DTMF layout gets its own listener because it may not
        // be the view the ButterKnife binding wired up.
        mBtnBackToCall = mDTMFLayout.findViewById(R.id.btnBackToCall);
        mBtnBackToCall.setVisibility(View.VISIBLE);
        mBtnBackToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackToCallClick();
            }
        });
        mDTMFLayout.findViewById(R.id.ibForwardCallBlind).setVisibility(View.GONE);
        hideButton.setVisibility(View.INVISIBLE);
        etPhoneNumber = mDTMFLayout.findViewById(R.id.etPhoneNumber);
        mDialerView = mDTMFLayout.findViewById(R.id.dialpadHolder);
        mDialerView.setDialerTheme(false);
        mDialerView.setDtmfEnabled(true);
    }

    private void setUpMainDialer() {
        // The guideline is placed as a fraction of its parent; BLIND uses a different value.
        mDialerBaselineGuideline.setGuidelinePercent(0.07f);
        mDTMFLayout.setClickable(false);
        mDTMFLayout.setEnabled(false);
        mBtnBackToCall.setVisibility(View.GONE);
        btnCall.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.GONE);
        mDialerView.setDialerTheme(true);
        mDialerView.setDtmfEnabled(true);
        if (getContext() != null) {
            mCsLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
            etPhoneNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.mine_shaft));
        }
    }

    private void setUpBlind() {
        mDialerBaselineGuideline.setGuidelinePercent(0.135f);
        mDTMFLayout.setClickable(false);
        mDTMFLayout.setEnabled(false);
        mBtnBackToCall.setVisibility(View.GONE);
        btnCall.setVisibility(View.VISIBLE);
        hideButton.setVisibility(View.VISIBLE);
        mDialerView.setDialerTheme(false);
        // BLIND is the only mode that turns DTMF off on the dial pad.
        mDialerView.setDtmfEnabled(false);
    }


    @Override
    public void onDestroyView() {
        // Listeners are removed before unbind because unbind nulls etPhoneNumber and mDialerView.
        getGrid().getConnectionManager().unsubscribe(mAuthListener);
        getGrid().getSophoManager().unsubscribe(mSophoListener);
        etPhoneNumber.removeTextChangedListener(this);
        mDialerView.setButtonClickListener(null);
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the connection panel each time the fragment returns to the foreground; the
        // refresh has no effect outside DIALER.
        setSophoState();
    }
    @OnLongClick(R.id.ivBackspace)
    boolean onLongClickBackspace() {
        etPhoneNumber.onLongClickBackspace();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @OnClick({R.id.ivBackspace, R.id.btnBackToCall, R.id.iBtnCall, R.id.btnHide})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBackspace:
                etPhoneNumber.onClickBackspace();
                break;
            case R.id.iBtnCall:
                String phoneNumber = getPhoneNumber();
                // An empty or whitespace-only field does not dial; it loads the most recent
                // outgoing number so a second press can call it.
                if (TextUtils.isEmpty(phoneNumber)) {
                    populateDialerFromHistory();
                } else {
                    call(phoneNumber);
                }
                break;
            case R.id.btnHide:
                onBackToCallClick();
                break;
        }
    }

    public void onBackToCallClick() {
        if (mCallback != null) {
            mCallback.onBackToCallClicked();
        }
    }

    /**
     * Takes the first active call, if any, as the current one; a blind transfer needs it and does
     * nothing without one.
     */
    void call(String number) {
        List<Call> active = getGrid().getCallManager().getActiveCalls();
        Call current = null;
        if (active != null && active.size() > 0) {
            current = active.get(0);
        }
        // Only BLIND and ADD_CALL act here; in DIALER and DTMF no call manager method runs, but
        // the host is still notified below.
        switch (state) {
            case BLIND:
                if (current != null) {
                    getGrid().getCallManager().transferCallBlind(current.getCallId(), number);
                }
                break;
            case ADD_CALL:
                getGrid().getCallManager().call(number);
                break;
        }

        if (mCallback != null) {
            mCallback.onCallMade(number);
        }
    }

    /**
     * Scans the whole history for outgoing entries and keeps the one that CallLog.compareTo ranks
     * lowest; the field changes only if such an entry exists.
     */
    private void populateDialerFromHistory() {
        CallHistory callHistory = CallLogProvider.INSTANCE.get();
        if (callHistory != null && callHistory.getCalls() != null) {
            CallLog mostRecent = null;
            for (CallLog call : callHistory.getCalls()) {
                if (Objects.equals(call.getDirection(), "outgoing")
                        && (mostRecent == null || mostRecent.compareTo(call) > 0)) {
                    mostRecent = call;
                }
            }
            if (mostRecent != null) {
                // The callee is converted with PhonebookUtils.getE164Number before it is written
                // into the field.
                setPhoneNumber(PhonebookUtils.getE164Number(
                        mostRecent.getCallee(), getContext(), true));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Backspace is shown only when there is text and the fragment is not in DTMF mode.
        if (s.length() == 0 || state == UI_STATE.DTMF) {
            mBtnBackspace.setVisibility(View.INVISIBLE);
        } else {
            mBtnBackspace.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public void setSophoState() {
        // The error panel exists only in the DIALER layout, so other modes return at once.
        if (state != UI_STATE.DIALER){
            return;
        }

        // Runs one second later on the main thread, so the view may already be destroyed and the
        // bound fields nulled; hence the null check below.
        postDisplayToConnectionBar(() -> {
            if (mHideDialer != null && mDialerErrorSmallText != null) {
                if (getGrid().getConnectionManager().getConnectionState() ==
                        ConnectionManager.ConnState.CONNECTED) {
                    // This local holds the Sopho connection event and hides the fragment's
                    // UI_STATE field inside the lambda.
                    SophoConnectionManager.SophoStateEvent state = getGrid().getSophoManager().getSophoStateEvent();
                    if (state == SophoConnectionManager.SophoStateEvent.CONNECTED) {
                        mDialerLayout.setVisibility(View.VISIBLE);
                        mHideDialer.setVisibility(View.GONE);
                    } else if (state == SophoConnectionManager.SophoStateEvent.DISCONNECTED) {
                        SophoState sophoState = getGrid().getSophoManager().getSophoState();
                        // Any Sopho error other than code "11802" hides the dialer and shows the
                        // error panel; "11801" gets the contact-administrator text and any other
                        // code the no-connection text.
                        if (sophoState.getGridError() != null && !Objects.equals(sophoState.getGridError().getErrorCode(), "11802")) {
                            mDialerLayout.setVisibility(View.GONE);
                            mHideDialer.setVisibility(View.VISIBLE);
                            if (Objects.equals(sophoState.getGridError().getErrorCode(), "11801")) {
                                mDialerErrorSmallText.setText(R.string.dialer_contact_administrator);
                            } else {
                                mDialerErrorSmallText.setText(R.string.no_sopho_connection);
                            }
                        } else if (sophoState.getGridError() != null && Objects.equals(sophoState.getGridError().getErrorCode(), "11802")) {
                            mDialerLayout.setVisibility(View.VISIBLE);
                            mHideDialer.setVisibility(View.GONE);
                        }
                    }
                }

            }
        });
    }

    private void postDisplayToConnectionBar(Runnable runnable) {
        if (mConnectionHandler == null) {
            mConnectionHandler = new Handler(Looper.getMainLooper());
        }
        mConnectionHandler.postDelayed(runnable, 1000);
    }

    private String getPhoneNumber() {
        // Returns the trimmed text, so a field holding only spaces gives "" and the call button
        // treats it as empty.
        if (etPhoneNumber != null && !TextUtils.isEmpty(etPhoneNumber.getText())) {
            return etPhoneNumber.getText().toString().trim();
        } else {
            return "";
        }
    }

    private void setPhoneNumber(String number) {
        if (etPhoneNumber != null) {
            // setLongerText belongs to the custom edit text; the null check covers calls after
            // unbind.
            etPhoneNumber.setLongerText(number);
        }
    }

    private void setCallButtonState(boolean state) {
        if (btnCall != null) {
            // The button is enabled only when the caller passes true and the call manager also
            // allows calls.
            btnCall.setEnabled(state && getGrid().getCallManager().callsEnabled());
        }
    }

    public static class MODIFIER {
        /**
         * The argument key is built from TAG, which gives "DialerFragment.ui_state".
         */
        public static final String UI_STATE_KEY = TAG + ".ui_state";
    }

    public enum UI_STATE {
        BLIND,
        DIALER,
        ADD_CALL,
        DTMF
    }

    /**
     * The only way to create the fragment with its required mode argument; for example,
     * newInstance(UI_STATE.BLIND) stores BLIND under the key above.
     */
    public static DialerFragment newInstance(UI_STATE state) {
        DialerFragment  fragment = new DialerFragment();
        Bundle args = new Bundle();
        args.putSerializable(MODIFIER.UI_STATE_KEY, state);
        fragment.setArguments(args);
        return fragment;
    }

    private UI_STATE getUIState(Bundle extras) {
        Serializable serializable = extras.getSerializable(MODIFIER.UI_STATE_KEY);
        if (serializable != null) {
            // The value is fetched from the bundle a second time for the return, after the type
            // check on the first read.
            if (serializable instanceof UI_STATE) {
                return (UI_STATE) extras.getSerializable(MODIFIER.UI_STATE_KEY);
            }
        }
        // Reached when the key is missing or holds a value of another type.
        throw new IllegalStateException("Dialer fragment not passed ui state. Throw.");
    }

    public void clearText() {
        if (etPhoneNumber != null) {
            etPhoneNumber.setText("");
        }
    }


    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (mDialerView != null) {
            // Passes the visibility change on to the dial pad, but only while the view is bound.
            mDialerView.onVisibilityChange(visible);
        }
    }
}
