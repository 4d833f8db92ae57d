/*
 * Connects the seven CallActionsFragment buttons to its fields and click handlers, and undoes that
 * in unbind. For each id, the constructor finds the view in the inflated layout and casts it to
 * ImageButton in the matching fragment field. It also keeps the view in a private field and
 * installs a DebouncingOnClickListener that calls the fragment's handler. unbind sets the fragment
 * fields to null and removes every listener; calling it a second time throws
 * IllegalStateException.
 */
package io.summa.coligo.softphone.fragment.call;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class CallActionsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null in unbind, and that null is the only sign that the bindings are already cleared.
   */
  private CallActionsFragment target;

  /**
   * Each of these view fields keeps one bound button so unbind can remove its listener without
   * looking the view up again.
   */
  private View view2131296625;

  private View view2131296624;

  private View view2131296629;

  private View view2131296631;

  private View view2131296634;

  private View view2131296627;

  private View view2131296623;

  public CallActionsFragment_ViewBinding(final CallActionsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description when the id is absent from the layout. A
    // missing button is therefore reported at bind time, not as a null field later.
    view = Utils.findRequiredView(source, R.id.ibEndCall, "field 'mEndCall' and method 'onEndCall'");
    target.mEndCall = Utils.castView(view, R.id.ibEndCall, "field 'mEndCall'", ImageButton.class);
    view2131296625 = view;
    // The debouncing listener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap does not run a handler such as hold twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEndCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibDialer, "field 'mDialerButton' and method 'onDialerClicked'");
    target.mDialerButton = Utils.castView(view, R.id.ibDialer, "field 'mDialerButton'", ImageButton.class);
    view2131296624 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDialerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibHold, "field 'mHold' and method 'onHoldCall'");
    target.mHold = Utils.castView(view, R.id.ibHold, "field 'mHold'", ImageButton.class);
    view2131296629 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHoldCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibMute, "field 'mIbMute' and method 'onMuteCall'");
    target.mIbMute = Utils.castView(view, R.id.ibMute, "field 'mIbMute'", ImageButton.class);
    view2131296631 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMuteCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibSpeaker, "field 'mIbSpeaker' and method 'onSpeakerClicked'");
    target.mIbSpeaker = Utils.castView(view, R.id.ibSpeaker, "field 'mIbSpeaker'", ImageButton.class);
    view2131296634 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeakerClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibForward, "field 'mibForward' and method 'onForwardCall'");
    target.mibForward = Utils.castView(view, R.id.ibForward, "field 'mibForward'", ImageButton.class);
    view2131296627 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForwardCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibDevice, "field 'mIbDevice' and method 'onIbDevice'");
    target.mIbDevice = Utils.castView(view, R.id.ibDevice, "field 'mIbDevice'", ImageButton.class);
    view2131296623 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIbDevice();
      }
    });
  }

  @Override
  public void unbind() {
    CallActionsFragment target = this.target;
    // A second call fails here instead of calling setOnClickListener on views that are already
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // With these fields null, the fragment's setMute, setHold, setSpeaker and enableButtons return
    // early once the view is gone.
    target.mEndCall = null;
    target.mDialerButton = null;
    target.mHold = null;
    target.mIbMute = null;
    target.mIbSpeaker = null;
    target.mibForward = null;
    target.mIbDevice = null;

    // Clearing each listener drops the reference it holds to the fragment through target.
    view2131296625.setOnClickListener(null);
    view2131296625 = null;
    view2131296624.setOnClickListener(null);
    view2131296624 = null;
    view2131296629.setOnClickListener(null);
    view2131296629 = null;
    view2131296631.setOnClickListener(null);
    view2131296631 = null;
    view2131296634.setOnClickListener(null);
    view2131296634 = null;
    view2131296627.setOnClickListener(null);
    view2131296627 = null;
    view2131296623.setOnClickListener(null);
    view2131296623 = null;
  }
}
