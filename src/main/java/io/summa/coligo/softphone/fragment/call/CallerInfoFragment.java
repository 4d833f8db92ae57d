/*
 * Drives the caller panel of a call screen that shows up to two calls at once: an active call in
 * the main area and an inactive call in a top panel. In onCreateView it subscribes a call listener
 * to the grid call manager and a filtered roster client to the roster manager, and onDestroyView
 * removes both. Each call event is posted to the UI thread and mostly ends in
 * invalidateScreenState, which reads getActiveCall and getInactiveCall and then sets names,
 * avatars, timers, the hold label and which buttons are visible. Names and avatar links found in
 * the roster are cached in two maps keyed by the number parsed from the remote SIP URI, so later
 * redraws skip the roster scan. The hosting context must implement CallerInfoCallback.
 */
package io.summa.coligo.softphone.fragment.call;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.call.CallListener;
import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.helper.UriHelper;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.grid.model.Reason;
import io.summa.coligo.grid.model.SipUser;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.clients.RosterUsersFilteredClient;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.BaseFragment;
import io.summa.coligo.softphone.fragment.call.callback.CallerInfoCallback;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.widget.PresenceImageView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

public class CallerInfoFragment extends BaseFragment {

    /**
     * Avatar download links keyed by the number parsed from a remote SIP URI. resolveAvatar and
     * updateCalledUserAvatar write it and showAvatarAndName reads it; a hit skips the roster scan.
     * Nothing in this class removes entries.
     */
    private HashMap<String, String> avatarHash = new HashMap<>();

    /**
     * Display names under the same key as avatarHash. Only resolveName writes it, and only when a
     * roster user matched, so a number with no roster match is looked up again on every redraw.
     */
    private HashMap<String, String> nameHash = new HashMap<>();

    @BindView(R.id.ivAvatarPrimary)
    PresenceImageView mIvAvatar;

    @BindView(R.id.tvCallerId)
    TextView mCallerId;

    @BindView(R.id.tvTimer)
    TextView mCallTimer;

    @BindView(R.id.tvCallStatus)
    TextView mCallStatus;

    /**
     * Timer and status text of the inactive call; setSecondaryTimerText writes to it.
     */
    @BindView(R.id.tvStatusSecondary)
    TextView mTvStatusSecondary;

    @BindView(R.id.tvCallerIdSecondary)
    TextView mTvCallerIdSecondary;

    @BindView(R.id.icAvatarSecondary)
    PresenceImageView mIvSecondaryAvatar;

    @BindView(R.id.ibAnswerCallSecondary)
    ImageButton mIbAnswerCallSecondary;

    @BindView(R.id.ibMerge)
    ImageButton mIbMerge;

    @BindView(R.id.ibAddCall)
    ImageButton mAddCall;

    @BindView(R.id.ibSwitchCall)
    ImageButton mIbSwitchCall;

    /**
     * Shows or hides the whole top panel for the second call. invalidateScreenState makes it
     * visible only while an inactive call exists.
     */
    @BindView(R.id.topPanelVisibilityGroup)
    Group mTopPanelVisibilityGroup;

    public static final String TAG = CallerInfoFragment.class.getSimpleName();

    public static final String ARGS_NUMBER = "number";

    /**
     * Number taken from the fragment arguments. It is shown as the caller ID only while there is
     * no active call.
     */
    String number;

    private CallerInfoCallback mCallback;

    private RosterUsersFilteredClient mRosterUsersFilteredClient;

    /**
     * Every callback first returns if the fragment has no activity or the activity is finishing.
     * It then does its view work inside runOnUiThread, so widgets are only touched on the UI
     * thread.
     */
    private CallListener mCallListener = new CallListenerAdapter() {

        @Override
        public void onCallInitiated(final Call call) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The connecting text goes to the main timer or the top-panel timer, depending
                    // on whether this call is currently the active one.
                    if (isActiveCall(call)) {
                        setTimerText(getStringRes(R.string.connecting));
                    } else {
                        setSecondaryTimerText(getStringRes(R.string.connecting));
                    }
                    // Only the first initiated call redraws with animate true. Later ones pass
                    // false, and showAvatar then skips the Glide load, so avatars that are already
                    // shown are not reloaded.
                    invalidateScreenState(!alreadyPrepared);
                    alreadyPrepared = true;
                }
            });
        }

        @Override
        public void onEndCall(final Call call, final Reason reason) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraws without reloading avatars, then writes the end reason into the main
                    // timer, whichever call ended.
                    invalidateScreenState(false);
                    handleFinishActivity(reason);
                }
            });
        }

        @Override
        public void onRinging(final Call call) {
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
                        setTimerText(getStringRes(R.string.ringing));
                    } else {
                        setSecondaryTimerText(getStringRes(R.string.ringing));
                    }
                    invalidateScreenState(true);
                }
            });
        }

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
                    invalidateScreenState(true);
                }
            });
        }

        @Override
        public void onTick(final Call call) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null call would make setTimer fail, so it is logged and ignored.
                    if (call == null) {
                        Log.e(TAG, "onTick: invoked on null object");
                        return;
                    }
                    setTimer(call);
                }
            });
        }

        @Override
        public void onHoldRemote(final Call call) {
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
                        // Only the active call's hold state reaches the on-hold label; hold
                        // changes on the inactive call are ignored here.
                        setRemoteHold(call.isRemoteHeld());
                    }
                }
            });
        }

        @Override
        public void onUnholdRemote(final Call call) {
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
                        setRemoteHold(call.isRemoteHeld());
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
                    invalidateScreenState(true);
                }
            });
        }

        @Override
        public void onError(final GridError error) {
            if (getActivity() == null) {
                return;
            }
            if (isActivityFinishing()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This one error code gets a fixed short message from resources. Any other
                    // error shows the grid's own message for the long duration.
                    if (Objects.equals(error.getErrorCode(), "10706")) {
                        Toast.makeText(getActivity(), getString(R.string.failed_to_create_a_call), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    private Unbinder mUnbinder;

    /**
     * Stores the number under ARGS_NUMBER; onCreateView throws if the arguments are missing.
     */
    public static CallerInfoFragment newInstance(String number) {
        CallerInfoFragment callerInfoFragment = new CallerInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_NUMBER, number);
        callerInfoFragment.setArguments(args);
        return callerInfoFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement CallerInfoCallback fails right away with a clearer
            // ClassCastException.
            mCallback = (CallerInfoCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString() + " must implement CallerInfoCallback");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that onAddCallClicked, which checks for null, does nothing after detach.
        mCallback = null;
        super.onDetach();
    }

    /**
     * RINGING shows the ringing text, INVITING shows the connecting text, and any other state
     * shows the formatted duration. The text goes to the main timer if the call is active and to
     * the top panel if it is inactive. It is written nowhere if the call is neither.
     */
    private void setTimer(@NonNull Call call) {
        boolean inviting = call.getCallState() == CallState.INVITING;
        boolean ringing = (call.getCallState() == CallState.RINGING);
        String callDuration = "";
        if (ringing || inviting) {
            if (ringing) {
                callDuration = getStringRes(R.string.ringing);
            } else if (inviting) {
                callDuration = getStringRes(R.string.connecting);
            }
        } else {
            callDuration = getCallDurationFormatted(call.getDuration());
        }

        if (isActiveCall(call)) {
            setTimerText(callDuration);
        } else if (isInactiveCall(call)) {
            setSecondaryTimerText(callDuration);
        }
    }

    /**
     * The null check covers calls made after ButterKnife has unbound the views, which sets the
     * bound fields to null.
     */
    public void setTimerText(String timer) {

        if (mCallTimer != null) {
            mCallTimer.setText(timer);
        }
    }

    public void setSecondaryTimerText(String timer) {
        if (mTvStatusSecondary != null) {
            mTvStatusSecondary.setText(timer);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the label's layout space, so nearby views don't shift when
     * the hold state changes.
     */
    private void setRemoteHold(boolean isRemoteHeld) {
        if (mCallStatus != null) {
            if (isRemoteHeld) {
                mCallStatus.setVisibility(View.VISIBLE);
                mCallStatus.setText(R.string.on_hold);
            } else {
                mCallStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            final ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Views are bound before any listener is registered, because the listeners write to these
        // fields.
        View view = inflater.inflate(R.layout.call_panel_user_data, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        if (getArguments() == null) {
            throw new IllegalStateException("RedialFragment has no arguments passed. Throw.");
        }
        this.number = getNumber(getArguments());
        // The call listener and roster client registered here are paired with the unsubscribe and
        // unregister calls in onDestroyView.
        getGrid().getCallManager().subscribe(mCallListener);
        mRosterUsersFilteredClient = new RosterUsersFilteredClient();
        mRosterUsersFilteredClient.subscribe(mDataClientItemsUpdateCallback);
        getGrid().getRosterManager().registerClient(mRosterUsersFilteredClient);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The call listener is removed before the views are unbound, so no call event tries to
        // write to unbound widgets.
        getGrid().getCallManager().unsubscribe(mCallListener);
        super.onDestroyView();
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        mRosterUsersFilteredClient.unsubscribe(mDataClientItemsUpdateCallback);
        getGrid().getRosterManager().unregisterClient(mRosterUsersFilteredClient);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with animate true on every resume, so avatars load again after the fragment
        // comes back.
        invalidateScreenState(true);
    }

    @OnClick(R.id.ibAddCall)
    public void onAddCallClicked() {
        if (mCallback != null) {
            mCallback.onAddCallClicked();
        }
    }

    @OnClick(R.id.ibAnswerCallSecondary)
    public void onMIbAnswerCallSecondaryClicked() {
        // The answer button acts only on the inactive call; if there is none, the click is logged
        // and dropped.
        Call inactiveCall = getInactiveCall();
        if (inactiveCall == null) {
            Log.e(TAG, "onSwitchCallClicked: inactive call missing");
            return;
        }
        getGrid().getCallManager().answerCall(inactiveCall);
    }

    @OnClick(R.id.ibEndCallSecondary)
    public void onEndCallSecondaryClicked() {
        Call inactiveCall = getInactiveCall();
        if (inactiveCall == null) {
            Log.e(TAG, "onSwitchCallClicked: inactive call missing");
            return;
        }
        // An incoming call that is still ringing is rejected. Any other inactive call, such as an
        // outgoing one or an already established one, is ended.
        if (inactiveCall.getCallDirection() == Call.CallDirection.INCOMING && inactiveCall.getCallState() == CallState.RINGING) {
            getGrid().getCallManager().rejectCall(inactiveCall);
        } else {
            getGrid().getCallManager().endCall(inactiveCall);
        }

    }

    @OnClick(R.id.ibSwitchCall)
    public void onSwitchCallClicked() {
        if (getInactiveCall() == null) {
            Log.e(TAG, "onSwitchCallClicked: inactive call missing");
            return;
        }
        // Swaps which call is active. The call manager then reports onActiveCallToggle, and the
        // listener redraws the screen.
        getGrid().getCallManager().activeCallToggle();
    }

    @OnClick(R.id.ibMerge)
    public void onMIbMergeClicked() {
        //TODO Not implemented
        Toast.makeText(getContext(), R.string.not_implemented, Toast.LENGTH_SHORT).show();
    }

    /**
     * Set after the first onCallInitiated so that later initiations don't redraw with animation.
     */
    private boolean alreadyPrepared;

    /**
     * Button rules: if both calls are established, switch is shown and add is hidden. If only the
     * active call is established, add is shown unless the inactive call is ringing (for example,
     * an incoming second call), and switch and merge are hidden. If neither is established, all
     * three are hidden. If only the inactive call is established, no branch runs and the buttons
     * keep their previous visibility. It returns early while the activity is finishing.
     */
    private void invalidateScreenState(Boolean animate) {
        if (isActivityFinishing()) {
            return;
        }
        Call activeCall = getActiveCall();
        Call inactiveCall = getInactiveCall();

        showAvatarAndName(activeCall, true, animate);
        showAvatarAndName(inactiveCall, false, animate);
        if (isCallEstablished(activeCall) && isCallEstablished(inactiveCall)) {
            // Merge visibility is not changed in this branch, so it keeps whatever state the
            // layout or an earlier pass left.
            mIbSwitchCall.setVisibility(View.VISIBLE);
            mAddCall.setVisibility(View.GONE);
        } else if (isCallEstablished(activeCall) && !isCallEstablished(inactiveCall)) {
            mAddCall.setVisibility((inactiveCall != null && inactiveCall.getCallState() == CallState.RINGING) ? View.GONE : View.VISIBLE);
            mIbSwitchCall.setVisibility(View.GONE);
            mIbMerge.setVisibility(View.GONE);
        } else if (!isCallEstablished(activeCall) && !isCallEstablished(inactiveCall)) {
            mIbSwitchCall.setVisibility(View.GONE);
            mAddCall.setVisibility(View.GONE);
            mIbMerge.setVisibility(View.GONE);
        }

        // With no active call, the timer and hold label are left as they are, and the caller ID
        // falls back to the number from the arguments when there is one.
        if (activeCall != null) {
            setTimer(activeCall);
            setRemoteHold(activeCall.isRemoteHeld());
        } else {
            if (number != null) {
                mCallerId.setText(UriHelper.parseNumberFromUri(number));
            }
        }
        if (inactiveCall != null) {
            setTimer(inactiveCall);
            // The answer button on the top panel stays visible only until the inactive call is
            // established.
            if (isCallEstablished(inactiveCall)) {
                mIbAnswerCallSecondary.setVisibility(View.GONE);
            } else {
                mIbAnswerCallSecondary.setVisibility(View.VISIBLE);
            }
            mTopPanelVisibilityGroup.setVisibility(View.VISIBLE);
        } else {
            mTopPanelVisibilityGroup.setVisibility(View.GONE);
        }
    }

    /**
     * CANCELED and BUSY get their own labels; every other event is shown as ended.
     */
    void handleFinishActivity(Reason reason) {
        // Display reason in the timer
        int messageRes;
        if (reason.getEvent() == Reason.Event.CANCELED) {
            messageRes = R.string.canceled;
        } else if (reason.getEvent() == Reason.Event.BUSY) {
            messageRes = R.string.busy;
        } else {
            messageRes = R.string.ended;
        }
        setTimerText(getStringRes(messageRes));
    }

    /**
     * Returns an empty string while the fragment is detached. getCallDurationFormatted treats that
     * as nothing to show.
     */
    private String getStringRes(int resString) {
        String resStr = "";
        if (getActivity() != null) {
            Resources resources = getActivity().getApplicationContext().getResources();
            resStr = resources.getString(resString);
        }
        return resStr;
    }

    /**
     * The format resource receives minutes and then seconds. For example, 125 gives 2 and 5.
     * Minutes are not wrapped at an hour, so 3725 gives 62 and 5. Locale.ENGLISH keeps the digits
     * in ASCII whatever the device locale.
     */
    private String getCallDurationFormatted(long durationSeconds) {
        String callDurationFormat = getStringRes(R.string.call_duration_format);
        if (TextUtils.isEmpty(callDurationFormat)) {
            return "";
        }
        long afterSeconds = durationSeconds % 60;
        long afterMinutes = durationSeconds / 60;
        return String.format(Locale.ENGLISH, callDurationFormat, afterMinutes, afterSeconds);
    }

    private boolean isCallEstablished(@Nullable Call call) {
        return call != null && call.getCallState() == CallState.ESTABLISHED;
    }

    /**
     * Calls are matched by call ID, not by object identity, so a different Call instance for the
     * same call still counts as active.
     */
    private boolean isActiveCall(@NonNull Call call) {
        Call activeCall = getActiveCall();
        return activeCall != null && activeCall.getCallId().equals(call.getCallId());
    }

    private boolean isInactiveCall(@NonNull Call call) {
        Call inactiveCall = getInactiveCall();
        return inactiveCall != null && inactiveCall.getCallId().equals(call.getCallId());
    }

    private String getNumber(@NonNull Bundle arguments) {
        return arguments.getString(ARGS_NUMBER);
    }

    /**
     * Returns without changes when there is no call or no remote user. An empty SIP URI shows the
     * unknown label. Otherwise the name cache is tried first, then the roster, and the resulting
     * name (possibly still null) is passed on for the avatar placeholder's initials. The avatar
     * comes from the link cache, or else from the roster.
     */
    private void showAvatarAndName(Call mCall, boolean showPrimary, boolean animate) {
        if (mCall == null) return;

        SipUser remote = mCall.getRemote();
        if (remote == null) return;

        String sipUri = remote.getSipUri();
        if (TextUtils.isEmpty(sipUri)) {
            showName(getString(R.string.unknown), showPrimary ? mCallerId : mTvCallerIdSecondary);
        } else {
            String numberFromUri = UriHelper.parseNumberFromUri(sipUri);

            String name = nameHash.get(numberFromUri);
            if (TextUtils.isEmpty(name)) {
                resolveName(numberFromUri, showPrimary ? mCallerId : mTvCallerIdSecondary, remote);
                // Re-reads the cache because resolveName stores the name only on a roster match;
                // without a match this stays null.
                name = nameHash.get(numberFromUri);
            } else {
                if (showPrimary) {
                    mCallerId.setText(name);
                } else {
                    mTvCallerIdSecondary.setText(name);
                }
            }

            String url = avatarHash.get(numberFromUri);

            if (TextUtils.isEmpty(url)) {
                resolveAvatar(numberFromUri, name, showPrimary ? mIvAvatar : mIvSecondaryAvatar, animate);
            } else {
                showAvatar(url, name, showPrimary ? mIvAvatar : mIvSecondaryAvatar, animate);
            }
        }
    }

    /**
     * Finds the roster user whose extension parses to the same number. The name is the roster
     * display name, then resolveCaller's fallback, then the bare number. Only a match is cached.
     * With no match, or no roster at all, the bare number is shown and nothing is stored.
     */
    private void resolveName(String number, TextView mTextName, SipUser caller) {
        Roster roster = getGrid().getRosterManager().getRoster();
        if (roster != null) {
            boolean isShowed = false;
            Collection<RosterUser> users = roster.getUsers();
            Iterator<RosterUser> iterator = users.iterator();
            while (iterator.hasNext()) {
                RosterUser user = iterator.next();
                String uri = user.getFieldValue(RosterUser.EXTENSION);
                // Users without an extension can't be matched and are skipped.
                if (TextUtils.isEmpty(uri))
                    continue;

                if (number.equals(UriHelper.parseNumberFromUri(uri))) {
                    isShowed = true;
                    String userName = user.getFieldValue(RosterUser.DISPLAY_NAME);
                    if (TextUtils.isEmpty(userName)) {
                        userName = resolveCaller(caller);
                    }
                    if (TextUtils.isEmpty(userName)) userName = number;

                    showName(userName, mTextName);
                    nameHash.put(number, userName);
                    break;
                }
            }

            if (!isShowed) {
                showName(number, mTextName);
            }
        } else {
            showName(number, mTextName);
        }
    }

    /**
     * The text is set inside runOnUiThread and is skipped entirely once the activity is gone or
     * finishing.
     */
    private void showName(final String name, final TextView mTextName) {
        if (getActivity() != null && !getActivity().isFinishing()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextName.setText(name);
                }
            });
        }
    }

    /**
     * Uses the same extension-to-number match as resolveName. A link is shown and cached only when
     * both a roster match and an avatar provider exist. In every other case the image view keeps
     * its earlier content.
     */
    private void resolveAvatar(String number, String name, PresenceImageView imageView, boolean animate) {
        Roster roster = getGrid().getRosterManager().getRoster();
        if (roster == null) {
            Log.e(TAG, "resolveAvatar: getRoster is null");
            return;
        }
        Collection<RosterUser> users = roster.getUsers();
        Iterator<RosterUser> iterator = users.iterator();
        while (iterator.hasNext()) {
            RosterUser user = iterator.next();
            String uri = user.getFieldValue(RosterUser.EXTENSION);
            if (TextUtils.isEmpty(uri))
                continue;

            if (UriHelper.parseNumberFromUri(uri).equals(number)) {
                String avatarPath = user.getFieldValue(RosterUser.AVATAR);
                Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
                if (avatar != null) {
                    String avatarDownloadLink = avatar.getAvatarDownloadLink(avatarPath);
                    showAvatar(avatarDownloadLink, name, imageView, animate);
                    avatarHash.put(number, avatarDownloadLink);
                }
                break;
            }
        }
    }

    /**
     * Loads only when animate is true. Glide shows round initials built from the name while the
     * link loads, then crops the image to a circle.
     */
    private void showAvatar(String avatarDownloadLink, String name, PresenceImageView imageView, boolean animate) {
        if (animate) {
            imageView.setTransparentPresence();
            Glide.with(getContext())
                    .load(avatarDownloadLink)
                    .placeholder(CustomInitialsDrawable.builder(getContext())
                            .startConfig()
                            .isFullName()
                            .endConfig()
                            .buildRound(name))
                    .transform(new CircleTransform(getContext()))
                    .into(imageView);
        }
    }

    /**
     * Uses the first value that is not empty, in the order name, number, SIP URI, and finally the
     * unknown label.
     */
    private String resolveCaller(SipUser caller) {
        if (!TextUtils.isEmpty(caller.getName())) {
            return caller.getName();
        } else if (!TextUtils.isEmpty(caller.getNumber())) {
            return caller.getNumber();
        } else if (!TextUtils.isEmpty(caller.getSipUri())) {
            return caller.getSipUri();
        } else {
            return getString(R.string.unknown);
        }
    }

    /**
     * Receives roster item updates from the filtered roster client and moves the avatar refresh
     * onto the UI thread; it is skipped when the fragment has no activity.
     */
    private final DataClientItemsUpdateCallback mDataClientItemsUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(TAG, "onUpdate() called with: instances = [" + instances + "]");
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCalledUserAvatar(instances);
                    }
                });
            }
        }
    };

    /**
     * Only the active call's avatar is refreshed, and only once its name is already cached. The
     * roster extension is compared with the number parsed from the active call's remote URI, and
     * the cache entry is written under that number.
     */
    private void updateCalledUserAvatar(Collection<? extends PersistableModel> instances) {
        // Items that are not RosterUser instances are skipped, and the active call is looked up
        // again for each item.
        for (PersistableModel instance : instances) {
            if (instance instanceof RosterUser) {
                RosterUser rosterUser = (RosterUser) instance;
                Call activeCall = getActiveCall();
                if (activeCall != null) {
                    SipUser caller = activeCall.getRemote();
                    if (caller != null) {
                        String sipUri = caller.getSipUri();
                        if (!TextUtils.isEmpty(sipUri)) {
                            String callNumber = UriHelper.parseNumberFromUri(sipUri);
                            String name = nameHash.get(callNumber);
                            if (!TextUtils.isEmpty(name)) {
                                String uri = rosterUser.getFieldValue(RosterUser.EXTENSION);
                                // A roster user without an extension can't match the call number,
                                // so the loop moves on to the next item.
                                if (TextUtils.isEmpty(uri))
                                    continue;

                                if (UriHelper.parseNumberFromUri(uri).equals(callNumber)) {
                                    String avatarPath = rosterUser.getFieldValue(RosterUser.AVATAR);
                                    Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
                                    if (avatar != null) {
                                        String avatarDownloadLink = avatar.getAvatarDownloadLink(avatarPath);
                                        // Passes animate true so the new link is always loaded,
                                        // even though redraws after the first initiation pass
                                        // false.
                                        showAvatar(avatarDownloadLink, name, mIvAvatar, true);
                                        avatarHash.put(callNumber, avatarDownloadLink);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
