/*
 * Connects a DeviceSwitchFragment to its layout. The constructor finds the back-to-call, desk
 * phone, desktop and mobile buttons, stores each in the fragment's field, and attaches a debounced
 * click listener that calls the fragment's matching handler. Each button is also kept in a private
 * field so that unbind, which may be called only once, can null the fragment's fields and remove
 * the listeners.
 */
package io.summa.coligo.softphone.fragment.call;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class DeviceSwitchFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value here marks the bindings as already released.
   */
  private DeviceSwitchFragment target;

  private View view2131296349;

  private View view2131296355;

  private View view2131296356;

  private View view2131296363;

  public DeviceSwitchFragment_ViewBinding(final DeviceSwitchFragment target, View source) {
    this.target = target;

    View view;
    // The lookup reports this description if the id is absent, so the layout must contain all four
    // buttons.
    view = Utils.findRequiredView(source, R.id.btnBackToCall, "field 'mBtnBackToCall' and method 'onBackToCall'");
    target.mBtnBackToCall = Utils.castView(view, R.id.btnBackToCall, "field 'mBtnBackToCall'", Button.class);
    view2131296349 = view;
    // Captures the final target parameter, so the click goes straight to the fragment until unbind
    // removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackToCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDeskohone, "field 'mBtnDeskphone' and method 'onDeskphoneClicked'");
    target.mBtnDeskphone = Utils.castView(view, R.id.btnDeskohone, "field 'mBtnDeskphone'", ImageButton.class);
    view2131296355 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeskphoneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDesktop, "field 'mBtnDesktop' and method 'onDesktopClicked'");
    target.mBtnDesktop = Utils.castView(view, R.id.btnDesktop, "field 'mBtnDesktop'", ImageButton.class);
    view2131296356 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDesktopClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnMobile, "field 'mBtnMobile' and method 'onMobileClicked'");
    target.mBtnMobile = Utils.castView(view, R.id.btnMobile, "field 'mBtnMobile'", ImageButton.class);
    view2131296363 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMobileClicked();
      }
    });
  }

  @Override
  public void unbind() {
    DeviceSwitchFragment target = this.target;
    // Guards against a second unbind, which would otherwise call setOnClickListener on view fields
    // that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnBackToCall = null;
    target.mBtnDeskphone = null;
    target.mBtnDesktop = null;
    target.mBtnMobile = null;

    // Removing the listeners drops their references to the fragment.
    view2131296349.setOnClickListener(null);
    view2131296349 = null;
    view2131296355.setOnClickListener(null);
    view2131296355 = null;
    view2131296356.setOnClickListener(null);
    view2131296356 = null;
    view2131296363.setOnClickListener(null);
    view2131296363 = null;
  }
}
