/*
 * Runs the in-call screen. onCreate reads the direction, number and callId extras, then either
 * places an outgoing call or answers an incoming one, and both go through the generated permission
 * dispatcher so they run only with RECORD_AUDIO. The layout has a top, a bottom and a full-screen
 * holder; mUiStateHelper holds a stack of UI_STATE values that fragment callbacks push, pop or
 * reset, and setScreen turns the chosen state into fragments and holder visibility. mCallListener
 * is subscribed in onCreate and removed in onDestroy; it reacts to ended calls, incoming calls and
 * errors, and it closes the screen through delayed posts on mHandler.
 */
package io.summa.coligo.softphone.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.call.CallListener;
import io.summa.coligo.grid.call.CallListenerAdapter;
import io.summa.coligo.grid.call.ICallManager;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.grid.model.CallState;
import io.summa.coligo.grid.model.Reason;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.DialerFragment;
import io.summa.coligo.softphone.fragment.IDialerFragmentCallback;
import io.summa.coligo.softphone.fragment.call.CallActionsFragment;
import io.summa.coligo.softphone.fragment.call.CallerInfoFragment;
import io.summa.coligo.softphone.fragment.call.DeviceSwitchFragment;
import io.summa.coligo.softphone.fragment.call.ForwardFragment;
import io.summa.coligo.softphone.fragment.call.PhoneBookForwardFragment;
import io.summa.coligo.softphone.fragment.call.RedialFragment;
import io.summa.coligo.softphone.fragment.call.RosterForwardFragment;
import io.summa.coligo.softphone.fragment.call.callback.CallActionsCallback;
import io.summa.coligo.softphone.fragment.call.callback.CallerInfoCallback;
import io.summa.coligo.softphone.fragment.call.callback.DeviceSwitchCallback;
import io.summa.coligo.softphone.fragment.call.callback.ForwardCallback;
import io.summa.coligo.softphone.fragment.call.callback.PhoneBookForwardCallback;
import io.summa.coligo.softphone.fragment.call.callback.RedialCallback;
import io.summa.coligo.softphone.fragment.call.callback.RosterForwardCallback;
import io.summa.coligo.softphone.helper.UiStateHelper;
import io.summa.coligo.softphone.util.Config;
import io.summa.coligo.softphone.util.ProximitySensor;
import io.summa.coligo.softphone.util.ringingstrategy.RingingProvider;
import io.summa.coligo.softphone.utils.RosterUtils;
import io.summa.coligo.softphone.widget.dialer.AppCompatDialerActivity;

import java.util.List;
import java.util.Objects;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotation makes the permissions library generate CallActivityPermissionsDispatcher. Its
 * WithPermissionCheck methods run the NeedsPermission methods below only once RECORD_AUDIO is
 * granted, and otherwise route to the rationale, denied or never-ask handlers at the end of the
 * class.
 */
@RuntimePermissions
public class CallActivity extends AppCompatDialerActivity implements CallerInfoCallback,
    CallActionsCallback, RedialCallback, ForwardCallback, IDialerFragmentCallback,
    RosterForwardCallback, PhoneBookForwardCallback, DeviceSwitchCallback {

  /**
   * Keys and direction values for the intent extras. onCreate, performEndCall and onActivityResult
   * compare against the same literal strings instead of these constants, so the two must stay
   * equal.
   */
  public static final String DIRECTION = "direction";
  public static final String INCOMING = "incoming";
  public static final String OUTGOING = "outgoing";
  public static final String NUMBER = "number";
  public static final String CALL_ID = "callId";

  public static final String TAG = "CallActivity";

  /**
   * Screens the activity can show. They are kept in mUiStateHelper through push, pop, peek and
   * resetToDefault, starting from DEFAULT, and setScreen maps each one to a fragment layout.
   */
  private enum UI_STATE {
    FORWARD_PHONE_BOOK, FORWARD_ROSTER, FORWARD_DIALPAD, FORWARD_PANEL, DTMF_DIALPAD, DEVICE_SWITCH, ADD_CALL, DEFAULT, REDIAL
  }

  /**
   * Created on the main thread, so posted runnables run there. It only carries mFinishActivity,
   * and both onDestroy and a successful redial clear all pending posts so that a delayed finish
   * cannot close the screen later.
   */
  private final Handler mHandler = new Handler();
  /**
   * Posted by handleFinishActivity. The isFinishing check skips a second finish when the activity
   * is already closing for another reason.
   */
  private final Runnable mFinishActivity = () -> {
    if (!isFinishing()) {
      finish();
    }
  };
  /**
   * Top holder for caller info; bottom holder for the actions, forward, redial or device panels;
   * full holder for dialpads and forward lists. Each show method either hides full and shows top
   * and bottom, or the reverse.
   */
  @BindView(R.id.fragmentTop)
  FrameLayout mPrimaryFragmentHolder;
  @BindView(R.id.fragmentFull)
  FrameLayout mFullFragmentHolder;
  @BindView(R.id.fragmentBottom)
  FrameLayout mSecondaryFragmentHolder;
  /**
   * Returned by ButterKnife.bind in onCreate and released in onDestroy.
   */
  private Unbinder mUnbinder;
  private UiStateHelper<UI_STATE> mUiStateHelper;
  private ProximitySensor mProximitySensor;
  private ICallManager mCallManager;
  /**
   * Copied from the intent extras in onCreate, then reused when the permission flow resumes in
   * onActivityResult or ends in performEndCall.
   */
  private String number, callId, direction;
  /**
   * Overrides three callbacks and leaves every other event to the CallListenerAdapter defaults.
   */
  private final CallListener mCallListener = new CallListenerAdapter() {
    @Override
    public void onCallIncoming(final Call call) {
      super.onCallIncoming(call);
      // Vibrates only when the new call equals the first entry of the manager's inactive list. A
      // vibrate failure is caught and logged so that it cannot break the listener.
      final Call inactiveCall = getInactiveCall();
      boolean gottaRing = inactiveCall != null && inactiveCall.equals(call);
      if (gottaRing) {
        try {
          RingingProvider.INSTANCE.get().vibrate(null);
        } catch (IllegalStateException e) {
          Log.e(TAG, e.getMessage(), e);
        }
      }
    }

    @Override
    public void onEndCall(Call call, Reason reason) {
      Log.d(TAG, "onEndCall() called with: call = [" + call + "], reason = [" + reason + "]");
      // Posted to the UI thread because the branches below change fragments and may finish the
      // activity.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final Call activeCall = getActiveCall();
          final Call inactiveCall = getInactiveCall();
          // With no active and no inactive call left, the reason of the ended call decides how and
          // when the screen closes.
          if (activeCall == null && inactiveCall == null) {
            handleFinishActivity(reason);
          } else if (activeCall != null && activeCall.getCallState().equals(CallState.RINGING)
              && activeCall.getCallDirection().equals(Call.CallDirection.INCOMING)
              && inactiveCall == null) {
            // Reached when the only remaining call is an incoming one still in RINGING and the
            // inactive list is empty: this screen finishes and IncomingCallActivity opens for that
            // call id so it can be answered. Any other mix of calls keeps this screen open.
            final Intent intent = new Intent(CallActivity.this, IncomingCallActivity.class);
            intent.putExtra(IncomingCallActivity.CALL_ID, activeCall.getCallId());
            finish();
            startActivity(intent);
          }
        }
      });
    }

    @Override
    public void onError(final GridError e) {
      // Only these three error codes show a toast, each with its own message. Every other error is
      // ignored here. Errors of server replies arrive on the socket's thread, so the toast is
      // posted to the UI thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (Objects.equals(e.getErrorCode(), "10710")) {
            Toast.makeText(CallActivity.this, getString(R.string.unhold_gsm_active), Toast.LENGTH_SHORT).show();
          } else if (Objects.equals(e.getErrorCode(), "10712")) {
            Toast.makeText(CallActivity.this, getString(R.string.unable_attended_transfer), Toast.LENGTH_SHORT).show();
          } else if (Objects.equals(e.getErrorCode(), "10708")) {
            Toast.makeText(CallActivity.this, getString(R.string.unable_to_call_self), Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.call_fragment_holder);
    mUnbinder = ButterKnife.bind(this);

    mUiStateHelper = new UiStateHelper<>(UI_STATE.DEFAULT);
    // Subscribing before the call is placed or answered below means the events that call raises
    // reach mCallListener.
    mCallManager = getGrid().getCallManager();
    mCallManager.subscribe(mCallListener);
    // Started in onStart, stopped in onStop and destroyed in onDestroy; the null checks there
    // allow create to return null.
    mProximitySensor = ProximitySensor.create(this);
    final Bundle extras = getIntent().getExtras();
    if (extras != null) {
      direction = extras.getString("direction");
      number = extras.getString("number");
      callId = extras.getString("callId");
      // An outgoing call is placed through the dispatcher. An incoming call needs a callId that
      // the manager still knows; otherwise the activity finishes and returns before any screen is
      // set. Missing extras, or a direction other than these two, just show the default panel.
      if (direction != null) {
        if (direction.equals("outgoing")) {
          CallActivityPermissionsDispatcher.performCallWithPermissionCheck(CallActivity.this, number);
        } else if (direction.equals("incoming")) {
          if (callId == null) {
            finish();
            return;
          }
          final Call call = mCallManager.getCall(callId);

          if (call == null) {
            finish();
            return;
          }
          CallActivityPermissionsDispatcher.performAnswerWithPermissionCheck(CallActivity.this, call);
        }
      }
    }
    // The stack is reset to DEFAULT, which shows caller info above the call actions.
    setScreen(mUiStateHelper.resetToDefault());
  }

  @NeedsPermission(Manifest.permission.RECORD_AUDIO)
  public void performCall(String number) {
    // If the manager refuses the call, there is nothing to show and the activity closes.
    if (!mCallManager.call(number))
      finish();
  }

  @NeedsPermission(Manifest.permission.RECORD_AUDIO)
  public void performAnswer(Call call) {
    mCallManager.answerCall(call);
  }

  /**
   * Called when RECORD_AUDIO is refused. It rejects the incoming call named by callId; for
   * outgoing calls, a null id or a call the manager no longer knows, it does nothing.
   */
  public void performEndCall() {
    Log.d(TAG, "performEndCall() called");
    if (direction.equals("outgoing")) {
      return;
    }
    if (callId == null)
      return;
    final Call call = mCallManager.getCall(callId);
    if (call == null)
      return;
    getGrid().getCallManager().rejectCall(call);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (mProximitySensor != null) {
      mProximitySensor.start();
    }
  }


  @Override
  protected void onStop() {
    super.onStop();
    if (mProximitySensor != null) {
      mProximitySensor.stop();
    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops any pending delayed finish and unsubscribes first, so neither can act on a destroyed
    // activity.
    mHandler.removeCallbacksAndMessages(null);
    mCallManager.unsubscribe(mCallListener);

    if (mProximitySensor != null) {
      mProximitySensor.destroy();
    }
    if (mUnbinder != null) {
      mUnbinder.unbind();
    }
  }

  /**
   * Left empty, so a network drop neither closes nor changes this screen.
   */
  @Override
  protected void onNetworkDisconnected() {

  }

  @Override
  protected void onResume() {
    super.onResume();
    // These flags let the call screen turn the display on and appear over the lock screen.
    final Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
  }

  @Override
  public void onBackPressed() {
    // Back acts only when the roster or phone-book forward list is on top; every other state
    // ignores it, so Back never closes this activity. For example, the stack DEFAULT,
    // FORWARD_PANEL, FORWARD_ROSTER pops to FORWARD_PANEL and redraws the forward panel.
    if (mUiStateHelper.peek() == UI_STATE.FORWARD_ROSTER || mUiStateHelper.peek() == UI_STATE.FORWARD_PHONE_BOOK) {
      mUiStateHelper.pop();
      setScreen(mUiStateHelper.peek());
    }
  }

  @Override
  public void onDTMFClicked() {
    // Panels opened from the call actions are pushed so that onBackToCallClicked can pop back to
    // the previous screen.
    setScreen(mUiStateHelper.push(UI_STATE.DTMF_DIALPAD));
  }

  @Override
  public void onForwardCallClicked() {
    setScreen(mUiStateHelper.push(UI_STATE.FORWARD_PANEL));
  }

  @Override
  public void onDeviceSwitchClicked() {
    setScreen(mUiStateHelper.push(UI_STATE.DEVICE_SWITCH));
  }

  @Override
  public void onAddCallClicked() {
    setScreen(mUiStateHelper.push(UI_STATE.ADD_CALL));
  }

  @Override
  public void onRedialClicked(boolean redialSuccess) {
    // A failed redial shows a toast and closes. A successful one cancels the pending finish posted
    // for BUSY and returns to the default screen, so the activity stays up for the new call.
    if (!redialSuccess) {
      Toast.makeText(CallActivity.this, getString(R.string.redial_failed), Toast.LENGTH_LONG).show();
      finish();
    } else {
      mHandler.removeCallbacksAndMessages(null);
      setScreen(mUiStateHelper.resetToDefault());
    }
  }

  @Override
  public void onBlindDialerClicked() {
    setScreen(mUiStateHelper.push(UI_STATE.FORWARD_DIALPAD));
  }

  @Override
  public void onAttendedForwardClicked() {
    // Returns straight to the default screen and discards the stacked forward panels.
    setScreen(mUiStateHelper.resetToDefault());
  }

  @Override
  public void onRosterForwardClicked() {
    // The state is not pushed here, because showForwardRoster pushes FORWARD_ROSTER itself;
    // onPhoneBookForwardClicked relies on showForwardPhoneBook in the same way.
    setScreen(UI_STATE.FORWARD_ROSTER);
  }

  @Override
  public void onPhoneBookForwardClicked() {
    setScreen(UI_STATE.FORWARD_PHONE_BOOK);
  }

  @Override
  public void onBackToCallClicked() {
    setScreen(mUiStateHelper.pop());
  }

  @Override
  public void onCallMade(String destination) {
    // Called by the dialer fragment once a number is dialled; the stack goes back to DEFAULT.
    setScreen(mUiStateHelper.resetToDefault());
  }

  /**
   * Only redraws. The stack is left as it is, except that the roster and phone-book views push
   * their own state, and REDIAL is shown without being pushed.
   */
  private void setScreen(UI_STATE state) {
    switch (state) {
      case FORWARD_PANEL:
        showForwardPanel();
        break;
      case ADD_CALL:
        showAddCallDialpad();
        break;
      case FORWARD_DIALPAD:
        showForwardDialpad();
        break;
      case DTMF_DIALPAD:
        showDTMFDialpad();
        break;
      case REDIAL:
        showRedialPanel();
        break;
      case FORWARD_ROSTER:
        showForwardRoster();
        break;
      case FORWARD_PHONE_BOOK:
        showForwardPhoneBook();
        break;
      case DEVICE_SWITCH:
        showDeviceSwitchPanel();
        break;
      case DEFAULT:
        showDefaultPanel();
        break;
    }
  }

  private void showDefaultPanel() {
    // The caller info fragment is kept if it is already in the top holder, so it is not rebuilt on
    // each switch; the bottom holder is always replaced.
    if (!(getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId()) instanceof CallerInfoFragment)) {
      setFragment(CallerInfoFragment.newInstance(number), mPrimaryFragmentHolder);
    }
    setFragment(CallActionsFragment.newInstance(), mSecondaryFragmentHolder);
    mFullFragmentHolder.setVisibility(View.GONE);
    mPrimaryFragmentHolder.setVisibility(View.VISIBLE);
    mSecondaryFragmentHolder.setVisibility(View.VISIBLE);
  }

  private void showRedialPanel() {
    if (!(getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId()) instanceof CallerInfoFragment)) {
      setFragment(CallerInfoFragment.newInstance(number), mPrimaryFragmentHolder);
    }
    setFragment(RedialFragment.newInstance(number), mSecondaryFragmentHolder);
    mFullFragmentHolder.setVisibility(View.GONE);
    mPrimaryFragmentHolder.setVisibility(View.VISIBLE);
    mSecondaryFragmentHolder.setVisibility(View.VISIBLE);
  }

  private void showDTMFDialpad() {
    // Every dialpad and list screen fills the full holder and hides the other two.
    setFragment(DialerFragment.newInstance(DialerFragment.UI_STATE.DTMF), mFullFragmentHolder);
    mPrimaryFragmentHolder.setVisibility(View.GONE);
    mSecondaryFragmentHolder.setVisibility(View.GONE);
    mFullFragmentHolder.setVisibility(View.VISIBLE);
  }

  private void showForwardDialpad() {
    setFragment(DialerFragment.newInstance(DialerFragment.UI_STATE.BLIND), mFullFragmentHolder);
    mPrimaryFragmentHolder.setVisibility(View.GONE);
    mSecondaryFragmentHolder.setVisibility(View.GONE);
    mFullFragmentHolder.setVisibility(View.VISIBLE);
  }

  private void showForwardRoster() {
    setFragment(RosterForwardFragment.newInstance(), mFullFragmentHolder);
    mPrimaryFragmentHolder.setVisibility(View.GONE);
    mSecondaryFragmentHolder.setVisibility(View.GONE);
    mFullFragmentHolder.setVisibility(View.VISIBLE);
    mUiStateHelper.push(UI_STATE.FORWARD_ROSTER);
  }

  private void showForwardPhoneBook() {
    setFragment(PhoneBookForwardFragment.newInstance(), mFullFragmentHolder);
    mPrimaryFragmentHolder.setVisibility(View.GONE);
    mSecondaryFragmentHolder.setVisibility(View.GONE);
    mFullFragmentHolder.setVisibility(View.VISIBLE);
    mUiStateHelper.push(UI_STATE.FORWARD_PHONE_BOOK);
  }

  private void showDeviceSwitchPanel() {
    // Replaces only the bottom holder and leaves the top one as it was.
    setFragment(DeviceSwitchFragment.newInstance(), mSecondaryFragmentHolder);
    mFullFragmentHolder.setVisibility(View.GONE);
    mPrimaryFragmentHolder.setVisibility(View.VISIBLE);
    mSecondaryFragmentHolder.setVisibility(View.VISIBLE);
  }

  private void showAddCallDialpad() {
    setFragment(DialerFragment.newInstance(DialerFragment.UI_STATE.ADD_CALL), mFullFragmentHolder);
    mPrimaryFragmentHolder.setVisibility(View.GONE);
    mSecondaryFragmentHolder.setVisibility(View.GONE);
    mFullFragmentHolder.setVisibility(View.VISIBLE);
  }

  private void showForwardPanel() {
    if (!(getSupportFragmentManager().findFragmentById(mPrimaryFragmentHolder.getId()) instanceof CallerInfoFragment)) {
      setFragment(CallerInfoFragment.newInstance(number), mPrimaryFragmentHolder);
    }
    setFragment(ForwardFragment.newInstance(), mSecondaryFragmentHolder);
    mFullFragmentHolder.setVisibility(View.GONE);
    mPrimaryFragmentHolder.setVisibility(View.VISIBLE);
    mSecondaryFragmentHolder.setVisibility(View.VISIBLE);
  }

  private void handleFinishActivity(final Reason reason) {
    // BUSY shows the redial panel and finishes after Config.BUSY_ACTIVITY_FINISH unless a
    // successful redial clears the post. CANCELED finishes on the next pass of the main loop. Any
    // other reason finishes after Config.DELAY_ACTIVITY_FINISH.
    if (reason.getEvent() == Reason.Event.BUSY) {
      setScreen(UI_STATE.REDIAL);
      mHandler.postDelayed(mFinishActivity, Config.BUSY_ACTIVITY_FINISH);
    } else if (reason.getEvent() == Reason.Event.CANCELED) {
      mHandler.post(mFinishActivity);
    } else {
      mHandler.postDelayed(mFinishActivity, Config.DELAY_ACTIVITY_FINISH);
    }
  }

  private void setFragment(Fragment fragment, View viewHolder) {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(viewHolder.getId(), fragment);
    // Allowing state loss lets listener callbacks swap fragments even after the activity state has
    // been saved; such a change may be lost if the activity is recreated.
    fragmentTransaction.commitAllowingStateLoss();
  }

  private Call getActiveCall() {
    final List<Call> active = getGrid().getCallManager().getActiveCalls();
    // Returns the first entry of the manager's active list, or null when the list is null or
    // empty; getInactiveCall does the same for the inactive list.
    return (active != null && !active.isEmpty()) ? active.get(0) : null;
  }

  private Call getInactiveCall() {
    final List<Call> inactive = getGrid().getCallManager().getInactiveCalls();
    return (inactive != null && !inactive.isEmpty()) ? inactive.get(0) : null;
  }

  @Override
  public void onRosterForwardCall(RosterUser user) {
    // The roster user's extension field is reduced to a number. The blind transfer of the first
    // active call runs only when both a call and a non-empty number exist; otherwise nothing
    // happens and the screen stays.
    final String destination = RosterUtils.extractNumberFromExtension(user.getFieldValue(RosterUser.EXTENSION));
    final Call activeCall = getActiveCall();
    if (activeCall != null && !TextUtils.isEmpty(destination)) {
      final ICallManager callManager = getGrid().getCallManager();
      callManager.transferCallBlind(activeCall.getCallId(), destination);
    }
  }

  @Override
  public void onPhoneBookForwardCall(String destination) {
    final Call activeCall = getActiveCall();
    // Same guard as the roster transfer: without an active call or with an empty destination,
    // nothing is sent.
    if (activeCall != null && !TextUtils.isEmpty(destination)) {
      final ICallManager callManager = getGrid().getCallManager();
      callManager.transferCallBlind(activeCall.getCallId(), destination);
    }
  }

  //region Runtime permissions
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // NOTE: delegate the permission handling to generated method
    CallActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
  }

  @OnShowRationale(Manifest.permission.RECORD_AUDIO)
  void showRationaleForRecordAudio(final PermissionRequest request) {
    // The dialog cannot be cancelled, so the user has to choose; Allow resumes the permission
    // request and Deny cancels it. Each click is first reported to the Heap analytics hook before
    // the request is resumed or cancelled.
    new AlertDialog.Builder(this)
        .setMessage(R.string.permission_record_audio_rationale)
        .setCancelable(false)
        .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
            request.proceed();
          }
        })
        .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
            request.cancel();
          }
        })
        .show();
  }

  @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
  void showDeniedForRecordAudio() {
    // Rejects an incoming call before closing, so a refused permission does not leave that call
    // pending.
    Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
    performEndCall();
    finish();
  }

  @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
  void showNeverAskForRecordAudio() {
    // The Settings button opens this app's details page with request code 1, which
    // onActivityResult uses to retry. Cancel rejects an incoming call and closes the screen.
    new AlertDialog.Builder(this)
        .setMessage(R.string.permission_never_ask_record_audio)
        .setCancelable(false)
        .setPositiveButton(R.string.permissions_dialog_settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", CallActivity.this.getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 1);
          }
        })
        .setNegativeButton(R.string.permissions_dialog_cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, which);
            performEndCall();
            dialog.dismiss();
            finish();
          }
        })
        .show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // returning from the app details settings screen
    if (requestCode == 1) {
      // Repeats onCreate's branch: an outgoing call is placed again, and an incoming one is
      // answered only if callId still names a known call, otherwise the activity finishes.
      if (direction.equals("outgoing")) {
        CallActivityPermissionsDispatcher.performCallWithPermissionCheck(this, number);
      } else if (direction.equals("incoming")) {
        if (callId == null) {
          finish();
          return;
        }
        final Call call = mCallManager.getCall(callId);
        if (call == null) {
          finish();
          return;
        }
        CallActivityPermissionsDispatcher.performAnswerWithPermissionCheck(CallActivity.this, call);
      }
    }
  }
  //endregion
}
