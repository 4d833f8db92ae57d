/*
 * Connects a CallerInfoFragment to its inflated layout. The constructor finds each required view
 * in source, casts it into the matching fragment field, and attaches debounced click listeners
 * that forward to the fragment's handler methods. Views that carry listeners are also kept in
 * private fields so that unbind can later detach those listeners. The constructor must run on a
 * layout containing every referenced id, and unbind may run only once after it; together the two
 * calls bracket the lifetime of the fragment's view references.
 */
package io.summa.coligo.softphone.fragment.call;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class CallerInfoFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled here; unbind sets it to null, which is how a second unbind
   * call is detected.
   */
  private CallerInfoFragment target;

  /**
   * Holds the add-call button only so that unbind can remove its click listener; the other view
   * fields below serve the same purpose for their buttons.
   */
  private View view7f09016c;

  private View view7f09017b;

  private View view7f09016d;

  private View view7f090176;

  private View view7f090172;

  public CallerInfoFragment_ViewBinding(final CallerInfoFragment target, View source) {
    this.target = target;

    // Reused for every view that needs both a field and a listener: it is first found untyped so
    // the listener can be attached to it, then cast for the field.
    View view;
    target.mTopPanelVisibilityGroup = Utils.findRequiredViewAsType(source, R.id.topPanelVisibilityGroup, "field 'mTopPanelVisibilityGroup'", Group.class);
    target.mCallerId = Utils.findRequiredViewAsType(source, R.id.tvCallerId, "field 'mCallerId'", TextView.class);
    target.mCallTimer = Utils.findRequiredViewAsType(source, R.id.tvTimer, "field 'mCallTimer'", TextView.class);
    target.mCallStatus = Utils.findRequiredViewAsType(source, R.id.tvCallStatus, "field 'mCallStatus'", TextView.class);
    // The description names both the field and the handler, and is what the lookup reports if the
    // id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.ibAddCall, "field 'mAddCall' and method 'onAddCallClicked'");
    target.mAddCall = Utils.castView(view, R.id.ibAddCall, "field 'mAddCall'", ImageButton.class);
    view7f09016c = view;
    // The listener captures the constructor's final target parameter, so clicks reach the fragment
    // directly until unbind clears the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddCallClicked();
      }
    });
    target.mTvCallerIdSecondary = Utils.findRequiredViewAsType(source, R.id.tvCallerIdSecondary, "field 'mTvCallerIdSecondary'", TextView.class);
    target.mTvStatusSecondary = Utils.findRequiredViewAsType(source, R.id.tvStatusSecondary, "field 'mTvStatusSecondary'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ibSwitchCall, "field 'mIbSwitchCall' and method 'onSwitchCallClicked'");
    target.mIbSwitchCall = Utils.castView(view, R.id.ibSwitchCall, "field 'mIbSwitchCall'", ImageButton.class);
    view7f09017b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchCallClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibAnswerCallSecondary, "field 'mIbAnswerCallSecondary' and method 'onMIbAnswerCallSecondaryClicked'");
    target.mIbAnswerCallSecondary = Utils.castView(view, R.id.ibAnswerCallSecondary, "field 'mIbAnswerCallSecondary'", ImageButton.class);
    view7f09016d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMIbAnswerCallSecondaryClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibMerge, "field 'mIbMerge' and method 'onMIbMergeClicked'");
    target.mIbMerge = Utils.castView(view, R.id.ibMerge, "field 'mIbMerge'", ImageButton.class);
    view7f090176 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMIbMergeClicked();
      }
    });
    target.mIvAvatar = Utils.findRequiredViewAsType(source, R.id.ivAvatarPrimary, "field 'mIvAvatar'", PresenceImageView.class);
    target.mIvSecondaryAvatar = Utils.findRequiredViewAsType(source, R.id.icAvatarSecondary, "field 'mIvSecondaryAvatar'", PresenceImageView.class);
    // This button has a handler but no field on the fragment, so only the listener is attached and
    // the view is kept for unbinding.
    view = Utils.findRequiredView(source, R.id.ibEndCallSecondary, "method 'onEndCallSecondaryClicked'");
    view7f090172 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEndCallSecondaryClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // Reading target into a local and clearing the field first makes any later unbind call fail
    // with IllegalStateException instead of running twice.
    CallerInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's view fields lets the fragment outlive its view without holding onto
    // it.
    target.mTopPanelVisibilityGroup = null;
    target.mCallerId = null;
    target.mCallTimer = null;
    target.mCallStatus = null;
    target.mAddCall = null;
    target.mTvCallerIdSecondary = null;
    target.mTvStatusSecondary = null;
    target.mIbSwitchCall = null;
    target.mIbAnswerCallSecondary = null;
    target.mIbMerge = null;
    target.mIvAvatar = null;
    target.mIvSecondaryAvatar = null;

    // Each listener references the fragment, so removing it drops that reference; after this,
    // clicks on these views do nothing.
    view7f09016c.setOnClickListener(null);
    view7f09016c = null;
    view7f09017b.setOnClickListener(null);
    view7f09017b = null;
    view7f09016d.setOnClickListener(null);
    view7f09016d = null;
    view7f090176.setOnClickListener(null);
    view7f090176 = null;
    view7f090172.setOnClickListener(null);
    view7f090172 = null;
  }
}
