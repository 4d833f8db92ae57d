/*
 * Connects ForwardFragment to the views of its transfer panel. The constructor looks up each
 * required view in the source layout, stores six of them in the fragment's fields, and attaches
 * debounced click listeners to seven buttons that call the matching fragment handler. Those seven
 * clicked views are also kept in this object's own fields so unbind can detach their listeners
 * later. The constructor needs the inflated layout, and unbind may run only once.
 */
package io.summa.coligo.softphone.fragment.call;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

/**
 * Binds the transfer panel of ForwardFragment and routes its clicks.
 */
public class ForwardFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null is what marks the bindings as cleared.
   */
  private ForwardFragment target;

  /**
   * Each view field holds a button whose listener was set in the constructor, so unbind can still
   * reach it after the fragment's own fields are nulled.
   */
  private View view2131296346;

  private View view2131296349;

  private View view2131296357;

  private View view2131296347;

  private View view2131296348;

  private View view2131296367;

  private View view2131296371;

  public ForwardFragment_ViewBinding(final ForwardFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, naming the quoted field, when the id is missing from the
    // layout or the view has another type, so a layout mismatch shows at bind time.
    target.mTvAttendedCheckText = Utils.findRequiredViewAsType(source, R.id.tvAttendedCheck, "field 'mTvAttendedCheckText'", TextView.class);
    // The blind-transfer button is only stored; no click handler is bound to it here.
    target.mBtnBlind = Utils.findRequiredViewAsType(source, R.id.btnBlind, "field 'mBtnBlind'", Button.class);
    // This view serves both as a field and as a click source, so it is found once and then cast;
    // the description string names both uses for the error message.
    view = Utils.findRequiredView(source, R.id.btnAttended, "field 'mBtnAttend' and method 'onAttended'");
    target.mBtnAttend = Utils.castView(view, R.id.btnAttended, "field 'mBtnAttend'", Button.class);
    view2131296346 = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a fast double tap runs onAttended once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttended();
      }
    });
    target.mForwardBlindVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.forwardBlindVisibilityGroup, "field 'mForwardBlindVisibilityGroup'", Group.class);
    target.mAttendedVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.forwardAttendedVisibilityGroup, "field 'mAttendedVisibilityGroup'", Group.class);
    view = Utils.findRequiredView(source, R.id.btnBackToCall, "field 'mBtnBackToCall' and method 'onBackToCall'");
    target.mBtnBackToCall = Utils.castView(view, R.id.btnBackToCall, "field 'mBtnBackToCall'", Button.class);
    view2131296349 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackToCall();
      }
    });
    // This button and those after it are not stored on the fragment, so the local view field is
    // the only reference unbind has to them.
    view = Utils.findRequiredView(source, R.id.btnDialerForward, "method 'onDialerForward'");
    view2131296357 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDialerForward();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAttendedCancel, "method 'onAttendedCancel'");
    view2131296347 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttendedCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAttendedForward, "method 'onAttendedForward'");
    view2131296348 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttendedForward();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPhoneBook, "method 'onBtnPhonebookClick'");
    view2131296367 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnPhonebookClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRoster, "method 'onBtnRosterClick'");
    view2131296371 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRosterClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is nulled first, so a second unbind sees null
    // and throws instead of clearing twice.
    ForwardFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields lets the views be collected once the fragment's view is gone,
    // even while the fragment itself lives on.
    target.mTvAttendedCheckText = null;
    target.mBtnBlind = null;
    target.mBtnAttend = null;
    target.mForwardBlindVisibilityGroup = null;
    target.mAttendedVisibilityGroup = null;
    target.mBtnBackToCall = null;

    // Removing each listener drops the view's hold on the anonymous class, which refers to the
    // fragment.
    view2131296346.setOnClickListener(null);
    view2131296346 = null;
    view2131296349.setOnClickListener(null);
    view2131296349 = null;
    view2131296357.setOnClickListener(null);
    view2131296357 = null;
    view2131296347.setOnClickListener(null);
    view2131296347 = null;
    view2131296348.setOnClickListener(null);
    view2131296348 = null;
    view2131296367.setOnClickListener(null);
    view2131296367 = null;
    view2131296371.setOnClickListener(null);
    view2131296371 = null;
  }
}
