/*
 * Shows one ringing call, named by an id in the launching intent, and lets the user answer, reject
 * or blind-forward it. The id is kept in mCallId and looked up in the call manager again on every
 * action, so each handler acts on the live call or closes the screen when it is gone. Navigation
 * is a stack in UiStateHelper: forward buttons push a state, back pops one, and setScreen turns
 * the current state into group visibilities plus an optional list fragment. The call listener is
 * subscribed in onCreate and unsubscribed in onDestroy, and readCall must run before any handler
 * can find the call.
 */
package io.summa.coligo.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.call.CallListener;
import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.grid.model.Reason;
import io.summa.coligo.grid.model.SipUser;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.call.PhoneBookForwardFragment;
import io.summa.coligo.softphone.fragment.call.RosterForwardFragment;
import io.summa.coligo.softphone.fragment.call.callback.PhoneBookForwardCallback;
import io.summa.coligo.softphone.fragment.call.callback.RosterForwardCallback;
import io.summa.coligo.softphone.helper.UiStateHelper;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.RosterUtils;
import io.summa.coligo.softphone.widget.PresenceImageView;
import io.summa.coligo.softphone.widget.dialer.AppCompatDialerActivity;
import io.summa.coligo.softphone.widget.dialer.DialerView;

import java.util.Objects;

/**
 * Full-screen screen for a ringing incoming call: answer, reject, or forward it blind to a number
 * typed on the dialpad, a roster user or a phonebook contact. It extends AppCompatDialerActivity
 * (a ColigoActivity) because DialerView must be hosted by one. Answering hands over to
 * CallActivity, which asks for the microphone first.
 */
public class IncomingCallActivity extends AppCompatDialerActivity implements RosterForwardCallback,
        PhoneBookForwardCallback {

    /**
     * Intent extra key for the call id, read by readCall from both onCreate and onNewIntent.
     */
    public static final String CALL_ID = "call_id";

    public static final String TAG = "IncomingCallActivity";

    /**
     * States kept on UiStateHelper's stack; MAIN is the helper's default, which resetToDefault
     * returns.
     */
    private enum UI_STATE {
        MAIN, FORWARD_PANEL, FORWARD_DIALER, FORWARD_ROSTER, FORWARD_PHONE_BOOK
    }

    /**
     * Views read by the handlers and setScreen, most of them without null checks, so they must be
     * bound before readCall runs.
     */
    TextView mTvCallerId;
    PresenceImageView mIvAvatar;
    ImageButton mIbRecord;
    ImageButton mIbForward;
    TextView mTvForward;
    ImageButton mIbDecline;
    ImageButton mIbAccept;
    TextView mTvDecline;
    TextView mTvAccept;
    TextView mTvStatus;
    Group mMainScreenVisibilityGroup;
    Group mForwardButtonVisibilityGroup;
    Group mForwardPanelVisibilityGroup;
    Group mForwardDialerVisibilityGroup;
    EditText mEtPhoneNumber;
    DialerView mDialpadHolder;
    ImageButton mBtnPhonebook;
    ImageButton mBtnRoster;
    ImageButton mBtnDialerForward;
    ImageView mIvBackspace;
    ImageButton mIbForwardCallBlind;
    TextView mTvHide;
    Group mForwardRosterVisibilityGroup;

    private Unbinder mUnbinder;
    /**
     * Stack of screen states; peek gives the screen currently shown.
     */
    private UiStateHelper<UI_STATE> mUiStateHelper;
    /**
     * Id of the shown call, replaced on each new intent; a null or empty id makes getIncomingCall
     * return null.
     */
    private String mCallId;

    /**
     * Closes the screen once this call is answered (from the notification or another device) or
     * ends for any reason, including a successful forward.
     */
    private final CallListener mCallListener = new CallListenerAdapter() {
        @Override
        public void onAnswered(final Call call) {
            // Only events for mCallId close the screen, so another call's answer leaves this one
            // ringing.
            if (isThisCall(call)) {
                // Finishing is posted to the UI thread, and finishIfRunning skips it when decline
                // or accept has already closed the screen.
                runOnUiThread(() -> finishIfRunning());
            }
        }

        @Override
        public void onEndCall(final Call call, final Reason reason) {
            Log.d(TAG, "onEndCall() called with: call = [" + call + "], reason = [" + reason + "]");
            // A null call cannot be checked against mCallId, so it is treated as this call and the
            // screen closes.
            if (call == null || isThisCall(call)) {
                runOnUiThread(() -> finishIfRunning());
            }
        }

        @Override
        public void onError(final GridError e) {
            // Objects.equals tolerates a null error code; only this exact code shows a toast, and
            // every other error leaves the screen unchanged.
            if (Objects.equals(e.getErrorCode(), "10708")) {
                runOnUiThread(() -> Toast.makeText(IncomingCallActivity.this,
                        getString(R.string.unable_to_call_self), Toast.LENGTH_SHORT).show());
            }
        }
    };

    private final DialerView.OnButtonClickListener mDialerButtonClickListener =
            new DialerView.OnButtonClickListener() {
                @Override
                public void onDialerButtonClicked(Character c) {
                    // Guards clicks that arrive after the views are unbound.
                    if (mEtPhoneNumber != null) {
                        // TextView.append adds the digit at the end of the text, wherever the
                        // cursor is.
                        mEtPhoneNumber.append(c.toString());
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        mUnbinder = ButterKnife.bind(this);

        // A fresh stack is built on every create, so the screen always starts at MAIN and no state
        // comes from savedInstanceState.
        mUiStateHelper = new UiStateHelper<>(UI_STATE.MAIN);
        // Subscribed before readCall, which may finish at once; onDestroy still unsubscribes, so
        // subscribe and unsubscribe stay paired.
        getCallManager().subscribe(mCallListener);

        // Forwarding is blind, so the keypad only collects digits and plays no tones.
        mDialpadHolder.setDialerTheme(false);
        mDialpadHolder.setDtmfEnabled(false);
        mDialpadHolder.setButtonClickListener(mDialerButtonClickListener);

        // readCall has already called finish, so no screen is drawn for a missing call.
        if (!readCall(getIntent())) {
            return;
        }
        setScreen(mUiStateHelper.resetToDefault());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see the new call id, not the first one.
        setIntent(intent);
        // readCall overwrites mCallId, so from now on the screen follows only the new call; on
        // success any open forward panel falls back to MAIN.
        if (readCall(intent)) {
            setScreen(mUiStateHelper.resetToDefault());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown over the keyguard and wakes the display, like the in-call screen.
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // The call may have ended or been answered while the screen was away.
        final Call call = getIncomingCall();
        // An ESTABLISHED call was answered elsewhere, leaving nothing here to answer or reject.
        if (call == null || call.getCallState() == CallState.ESTABLISHED) {
            finishIfRunning();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the listener, which refers to this activity, would keep getting call events
        // after destruction.
        getCallManager().unsubscribe(mCallListener);
        if (mDialpadHolder != null) {
            // Clears the click listener so the dialer view no longer refers to this activity.
            mDialpadHolder.setButtonClickListener(null);
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @Override
    protected void onNetworkDisconnected() {
        Log.d(TAG, "onNetworkDisconnected() called");
        // The view change runs on the UI thread, and the null check covers a callback arriving
        // after unbinding.
        runOnUiThread(() -> {
            if (mTvStatus != null) {
                mTvStatus.setText(R.string.no_internet_connection);
            }
        });
    }

    /**
     * Back leaves the forward screens one step at a time. On the main screen it is swallowed, so
     * the call is only ended by decline.
     */
    @Override
    public void onBackPressed() {
        // Pop then peek: the stack MAIN, FORWARD_PANEL, FORWARD_DIALER becomes MAIN,
        // FORWARD_PANEL, and the forward panel is shown.
        if (mUiStateHelper.peek() != UI_STATE.MAIN) {
            mUiStateHelper.pop();
            setScreen(mUiStateHelper.peek());
        }
    }

    //region Bound handlers
    public void onMTvRecordCallClicked() {
        // The SDK offers no call recording.
        Toast.makeText(this, getString(R.string.not_implemented), Toast.LENGTH_SHORT).show();
    }

    /**
     * push returns the state it pushed, which setScreen shows at once.
     */
    public void onMIbForwardClicked() {
        setScreen(mUiStateHelper.push(UI_STATE.FORWARD_PANEL));
    }

    public void onMIbDeclineClicked() {
        // The call is rejected only while the manager still knows it; the screen closes either
        // way.
        final Call call = getIncomingCall();
        if (call != null) {
            getCallManager().rejectCall(call);
        }
        finishIfRunning();
    }

    /**
     * CallActivity answers the call once the microphone permission is granted, the same way the
     * notification's answer action does.
     */
    public void onMIbAcceptClicked() {
        final Call call = getIncomingCall();
        // The call vanished between ringing and the tap, so the screen closes instead of opening
        // an in-call screen.
        if (call == null) {
            finishIfRunning();
            return;
        }
        final Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra(CallActivity.DIRECTION, CallActivity.INCOMING);
        intent.putExtra(CallActivity.CALL_ID, call.getCallId());
        startActivity(intent);
        // This screen leaves the task, so back from CallActivity does not return to a ringing
        // screen.
        finish();
    }

    public void onMBtnPhonebookClicked() {
        setScreen(mUiStateHelper.push(UI_STATE.FORWARD_PHONE_BOOK));
    }

    public void onMBtnRosterClicked() {
        setScreen(mUiStateHelper.push(UI_STATE.FORWARD_ROSTER));
    }

    public void onMBtnDialerForwardClicked() {
        setScreen(mUiStateHelper.push(UI_STATE.FORWARD_DIALER));
    }

    public void onMIvBackspaceClicked() {
        final Editable text = mEtPhoneNumber.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        // Example with "1234": the cursor at 2 deletes "2" giving "134", a selection from 1 to 3
        // deletes "23" giving "14", and the cursor at 0 deletes nothing.
        int end = mEtPhoneNumber.getSelectionEnd();
        int start = mEtPhoneNumber.getSelectionStart();
        // A negative selection means there is no cursor, so the last character is removed.
        if (end < 0 || start < 0) {
            text.delete(text.length() - 1, text.length());
        } else if (start != end) {
            // min and max cover a selection made backwards, where start lies after end.
            text.delete(Math.min(start, end), Math.max(start, end));
        } else if (end > 0) {
            text.delete(end - 1, end);
        }
    }

    public boolean onMBtnBackspaceLongClicked() {
        // Clears the whole number; returning true consumes the long press so the short click
        // handler does not also run.
        mEtPhoneNumber.setText("");
        return true;
    }

    public void onMIbForwardCallBlindClicked() {
        // Whitespace is trimmed, so a blank entry starts no transfer.
        final String number = mEtPhoneNumber.getText() == null
                ? "" : mEtPhoneNumber.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            return;
        }
        forwardTo(number);
    }

    public void onMTvHideClicked() {
        onBackPressed();
    }
    //endregion

    @Override
    public void onRosterForwardCall(RosterUser rosterUser) {
        // The roster extension is reduced to a plain number by RosterUtils; an empty result is
        // refused by forwardTo.
        forwardTo(RosterUtils.extractNumberFromExtension(rosterUser.getFieldValue(RosterUser.EXTENSION)));
    }

    @Override
    public void onPhoneBookForwardCall(String phoneNumber) {
        forwardTo(phoneNumber);
    }

    /**
     * A blind transfer of the ringing call. The call manager ends it locally when the server
     * accepts, and the listener above then closes the screen.
     */
    private void forwardTo(String number) {
        final Call call = getIncomingCall();
        // A forward after the call vanished is only logged, and the screen stays until the
        // listener closes it.
        if (call == null || TextUtils.isEmpty(number)) {
            Log.e(TAG, "forwardTo: no call or empty number");
            return;
        }
        Log.d(TAG, "forwardTo() called with: number = [" + number + "]");
        // The transfer is addressed by call id, not by the Call object.
        getCallManager().transferCallBlind(call.getCallId(), number);
    }

    /**
     * Reads the call id from the intent. Without a known call there is nothing to show, so the
     * screen closes.
     */
    private boolean readCall(Intent intent) {
        // A null intent gives a null id, which getIncomingCall treats as no call.
        mCallId = intent != null ? intent.getStringExtra(CALL_ID) : null;
        final Call call = getIncomingCall();
        if (call == null) {
            Log.e(TAG, "readCall: no call for id " + mCallId);
            finish();
            return false;
        }
        // Overwrites any earlier status, including the no-internet text.
        mTvStatus.setText(R.string.notification_incoming_call);
        showCaller(call);
        return true;
    }

    private Call getIncomingCall() {
        // An empty id skips the manager lookup.
        if (TextUtils.isEmpty(mCallId)) {
            return null;
        }
        // Looked up on every call, so a call the manager has dropped shows up as null at once.
        return getCallManager().getCall(mCallId);
    }

    private boolean isThisCall(Call call) {
        // Matched by the id string; a call with no id never matches.
        return call != null && call.getCallId() != null && call.getCallId().equals(mCallId);
    }

    private void finishIfRunning() {
        // Prevents a second finish when a listener event and a button both close the screen.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Shows the roster name and avatar of the caller when the number matches a roster extension,
     * else the name or number the call carries.
     */
    private void showCaller(Call call) {
        final SipUser remote = call.getRemote();
        String name = null;
        String avatarLink = null;
        if (remote != null) {
            // The number is parsed from the SIP URI when there is one, else taken as the plain
            // number.
            String number = !TextUtils.isEmpty(remote.getSipUri())
                    ? UriHelper.parseNumberFromUri(remote.getSipUri()) : remote.getNumber();
            // The name falls back from roster display name to SIP user name to the number, then
            // the unknown string; a caller with no roster match and no name shows the number
            // itself.
            RosterUser user = findRosterUser(number);
            if (user != null) {
                name = user.getFieldValue(RosterUser.DISPLAY_NAME);
                String avatarPath = user.getFieldValue(RosterUser.AVATAR);
                Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
                // With no provider or no path, avatarLink stays null and only the placeholder can
                // show.
                if (avatar != null && !TextUtils.isEmpty(avatarPath)) {
                    avatarLink = avatar.getAvatarDownloadLink(avatarPath);
                }
            }
            if (TextUtils.isEmpty(name)) {
                name = remote.getName();
            }
            if (TextUtils.isEmpty(name)) {
                name = number;
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.unknown);
        }
        mTvCallerId.setText(name);

        // The presence dot is made transparent, so only the avatar image is visible.
        mIvAvatar.setTransparentPresence();
        // The initials placeholder is built from the final name, and CircleTransform crops a
        // loaded avatar to a circle.
        Glide.with(this)
                .load(avatarLink)
                .placeholder(CustomInitialsDrawable.builder(this)
                        .startConfig()
                        .isFullName()
                        .endConfig()
                        .buildRound(name))
                .transform(new CircleTransform(this))
                .into(mIvAvatar);
    }

    private RosterUser findRosterUser(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Until a roster is loaded no user matches, and the caller is shown by SIP name or number.
        Roster roster = getGrid().getRosterManager().getRoster();
        if (roster == null || roster.getUsers() == null) {
            return null;
        }
        for (RosterUser user : roster.getUsers()) {
            String extension = user.getFieldValue(RosterUser.EXTENSION);
            // Extensions are parsed the same way as the caller's URI before comparing; when
            // extensions repeat, the first match in list order wins.
            if (!TextUtils.isEmpty(extension) && number.equals(UriHelper.parseNumberFromUri(extension))) {
                return user;
            }
        }
        return null;
    }

    /**
     * Each state shows one panel. The caller name, avatar and status stay visible throughout, and
     * the hide link is shown on the two forward panels that have no toolbar of their own.
     */
    private void setScreen(UI_STATE state) {
        // Main and forward-button groups share one condition and show only in MAIN.
        mMainScreenVisibilityGroup.setVisibility(state == UI_STATE.MAIN ? View.VISIBLE : View.GONE);
        mForwardButtonVisibilityGroup.setVisibility(state == UI_STATE.MAIN ? View.VISIBLE : View.GONE);
        mForwardPanelVisibilityGroup.setVisibility(state == UI_STATE.FORWARD_PANEL ? View.VISIBLE : View.GONE);
        mForwardDialerVisibilityGroup.setVisibility(state == UI_STATE.FORWARD_DIALER ? View.VISIBLE : View.GONE);
        // Roster and phone book use one container group; which list it holds depends on the
        // fragment set below.
        final boolean list = state == UI_STATE.FORWARD_ROSTER || state == UI_STATE.FORWARD_PHONE_BOOK;
        mForwardRosterVisibilityGroup.setVisibility(list ? View.VISIBLE : View.GONE);
        mTvHide.setVisibility(state == UI_STATE.FORWARD_PANEL || state == UI_STATE.FORWARD_DIALER
                ? View.VISIBLE : View.GONE);

        switch (state) {
            case FORWARD_ROSTER:
                // A new fragment instance is made each time, and replace discards the previous
                // one.
                setListFragment(RosterForwardFragment.newInstance());
                break;
            case FORWARD_PHONE_BOOK:
                setListFragment(PhoneBookForwardFragment.newInstance());
                break;
            default:
                // Every other state removes the list fragment so it does not stay in the container
                // behind another panel.
                removeListFragment();
                break;
        }
    }

    private void setListFragment(Fragment fragment) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentFull, fragment);
        // Allowing state loss means a transaction issued after the state is saved does not throw,
        // though it may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    private void removeListFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentFull);
        // Nothing to remove when no list is attached, for example going from MAIN to
        // FORWARD_PANEL.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
