/*
 * Binds an IncomingCallActivity's view fields to views found by id under a source view, and routes
 * taps on its call-control buttons to the activity's handler methods. The constructor looks up
 * each id with the required-view helpers, which throw if a view is missing or has the wrong type,
 * then casts it and assigns it to the activity field. For every clickable view, the binder keeps
 * its own reference so unbind can later detach the listener. The shared state is the target plus
 * those stored views, and unbind may run only once after construction.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;
import io.summa.coligo.softphone.widget.dialer.DialerView;

public class IncomingCallActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields get filled. unbind sets it to null, and that null is how a second
   * unbind call is detected.
   */
  private IncomingCallActivity target;

  /**
   * Kept only so unbind can detach this button's listener. The other stored view fields below
   * serve the same purpose for their own buttons, while views without listeners are not stored.
   */
  private View recordButtonView;

  private View forwardButtonView;

  private View declineButtonView;

  private View acceptButtonView;

  private View phonebookButtonView;

  private View rosterButtonView;

  private View dialerForwardButtonView;

  private View backspaceView;

  private View forwardCallBlindButtonView;

  private View hideView;

  /**
   * Searches the whole window's decor view, so it must run after the activity's content view is
   * set. Otherwise every required lookup fails.
   */
  public IncomingCallActivity_ViewBinding(IncomingCallActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public IncomingCallActivity_ViewBinding(final IncomingCallActivity target, View source) {
    this.target = target;

    // Reused as a temporary for each clickable lookup, because the raw view is needed both for the
    // cast and for attaching the listener.
    View view;
    target.mTvCallerId = Utils.findRequiredViewAsType(source, R.id.tvCallerId, "field 'mTvCallerId'", TextView.class);
    target.mIvAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatar, "field 'mIvAvatar'", PresenceImageView.class);
    // The description string is used only to build the exception message if the id is absent from
    // the layout.
    view = Utils.findRequiredView(source, R.id.ibRecord, "field 'mIbRecord' and method 'onMTvRecordCallClicked'");
    target.mIbRecord = Utils.castView(view, R.id.ibRecord, "field 'mIbRecord'", ImageButton.class);
    recordButtonView = view;
    // The debouncing listener drops further clicks until the current one has been dispatched. A
    // fast double tap therefore calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMTvRecordCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibForward, "field 'mIbForward' and method 'onMIbForwardClicked'");
    target.mIbForward = Utils.castView(view, R.id.ibForward, "field 'mIbForward'", ImageButton.class);
    forwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMIbForwardClicked();
      }
    });
    target.mTvForward = Utils.findRequiredViewAsType(source, R.id.tvForward, "field 'mTvForward'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ibDecline, "field 'mIbDecline' and method 'onMIbDeclineClicked'");
    target.mIbDecline = Utils.castView(view, R.id.ibDecline, "field 'mIbDecline'", ImageButton.class);
    declineButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMIbDeclineClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibAccept, "field 'mIbAccept' and method 'onMIbAcceptClicked'");
    target.mIbAccept = Utils.castView(view, R.id.ibAccept, "field 'mIbAccept'", ImageButton.class);
    acceptButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMIbAcceptClicked();
      }
    });
    target.mTvDecline = Utils.findRequiredViewAsType(source, R.id.tvDecline, "field 'mTvDecline'", TextView.class);
    target.mTvAccept = Utils.findRequiredViewAsType(source, R.id.tvAccept, "field 'mTvAccept'", TextView.class);
    target.mTvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'mTvStatus'", TextView.class);
    target.mMainScreenVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.mainScreenVisibilityGroup, "field 'mMainScreenVisibilityGroup'", Group.class);
    target.mForwardButtonVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.forwardButtonVisibilityGroup, "field 'mForwardButtonVisibilityGroup'", Group.class);
    target.mForwardPanelVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.forwardPanelVisibilityGroup, "field 'mForwardPanelVisibilityGroup'", Group.class);
    target.mForwardDialerVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.forwardDialerVisibilityGroup, "field 'mForwardDialerVisibilityGroup'", Group.class);
    target.mEtPhoneNumber = Utils.findRequiredViewAsType(source, R.id.etPhoneNumber, "field 'mEtPhoneNumber'", EditText.class);
    target.mDialpadHolder = Utils.findRequiredViewAsType(source, R.id.dialpadHolder, "field 'mDialpadHolder'", DialerView.class);
    view = Utils.findRequiredView(source, R.id.btnPhonebook, "field 'mBtnPhonebook' and method 'onMBtnPhonebookClicked'");
    target.mBtnPhonebook = Utils.castView(view, R.id.btnPhonebook, "field 'mBtnPhonebook'", ImageButton.class);
    phonebookButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMBtnPhonebookClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRoster, "field 'mBtnRoster' and method 'onMBtnRosterClicked'");
    target.mBtnRoster = Utils.castView(view, R.id.btnRoster, "field 'mBtnRoster'", ImageButton.class);
    rosterButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMBtnRosterClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDialerForward, "field 'mBtnDialerForward' and method 'onMBtnDialerForwardClicked'");
    target.mBtnDialerForward = Utils.castView(view, R.id.btnDialerForward, "field 'mBtnDialerForward'", ImageButton.class);
    dialerForwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMBtnDialerForwardClicked();
      }
    });
    // Backspace is the one view bound to two handlers: a debounced click and a long click.
    view = Utils.findRequiredView(source, R.id.ivBackspace, "field 'mIvBackspace', method 'onMIvBackspaceClicked', and method 'onMBtnBackspaceLongClicked'");
    target.mIvBackspace = Utils.castView(view, R.id.ivBackspace, "field 'mIvBackspace'", ImageView.class);
    backspaceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMIvBackspaceClicked();
      }
    });
    // The long click is not debounced. The handler's boolean becomes the listener's result, and
    // true consumes the press so no ordinary click follows it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onMBtnBackspaceLongClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibForwardCallBlind, "field 'mIbForwardCallBlind' and method 'onMIbForwardCallBlindClicked'");
    target.mIbForwardCallBlind = Utils.castView(view, R.id.ibForwardCallBlind, "field 'mIbForwardCallBlind'", ImageButton.class);
    forwardCallBlindButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMIbForwardCallBlindClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvHide, "field 'mTvHide' and method 'onMTvHideClicked'");
    target.mTvHide = Utils.castView(view, R.id.tvHide, "field 'mTvHide'", TextView.class);
    hideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMTvHideClicked();
      }
    });
    target.mForwardRosterVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.g_forward_roster_visibility, "field 'mForwardRosterVisibilityGroup'", Group.class);
  }

  /**
   * Clears this.target first, so a repeated call hits the null check and throws instead of
   * touching views twice.
   */
  @Override
  public void unbind() {
    // The local copy keeps the activity reachable for the field clearing below after this.target
    // has been nulled.
    IncomingCallActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields stops it from holding views after unbind. Any later access to
    // these fields in the activity must handle null.
    target.mTvCallerId = null;
    target.mIvAvatar = null;
    target.mIbRecord = null;
    target.mIbForward = null;
    target.mTvForward = null;
    target.mIbDecline = null;
    target.mIbAccept = null;
    target.mTvDecline = null;
    target.mTvAccept = null;
    target.mTvStatus = null;
    target.mMainScreenVisibilityGroup = null;
    target.mForwardButtonVisibilityGroup = null;
    target.mForwardPanelVisibilityGroup = null;
    target.mForwardDialerVisibilityGroup = null;
    target.mEtPhoneNumber = null;
    target.mDialpadHolder = null;
    target.mBtnPhonebook = null;
    target.mBtnRoster = null;
    target.mBtnDialerForward = null;
    target.mIvBackspace = null;
    target.mIbForwardCallBlind = null;
    target.mTvHide = null;
    target.mForwardRosterVisibilityGroup = null;

    // The anonymous listeners capture target, so removing them breaks the reference from the views
    // back to the activity.
    recordButtonView.setOnClickListener(null);
    recordButtonView = null;
    forwardButtonView.setOnClickListener(null);
    forwardButtonView = null;
    declineButtonView.setOnClickListener(null);
    declineButtonView = null;
    acceptButtonView.setOnClickListener(null);
    acceptButtonView = null;
    phonebookButtonView.setOnClickListener(null);
    phonebookButtonView = null;
    rosterButtonView.setOnClickListener(null);
    rosterButtonView = null;
    dialerForwardButtonView.setOnClickListener(null);
    dialerForwardButtonView = null;
    // Backspace had both a click and a long-click listener, so both are removed here.
    backspaceView.setOnClickListener(null);
    backspaceView.setOnLongClickListener(null);
    backspaceView = null;
    forwardCallBlindButtonView.setOnClickListener(null);
    forwardCallBlindButtonView = null;
    hideView.setOnClickListener(null);
    hideView = null;
  }
}
