/*
 * Binds the fragment's four view fields to views found by id under the given root view. Clicks on
 * the ready button are routed to `readyClicked` through a debouncing listener, and `unbind` clears
 * those fields and the listener again.
 */
package io.summa.coligo.softphone.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class OnboardingSlidePageFragment_ViewBinding implements Unbinder {
  private OnboardingSlidePageFragment target;

  private View btnReadyView;

  @UiThread
  public OnboardingSlidePageFragment_ViewBinding(OnboardingSlidePageFragment target,
      View source) {
    this.target = target;

    // Required lookups fail when a view with that id is missing from the layout.
    target.ivOnboardingImage = Utils.findRequiredViewAsType(source, R.id.ivOnboardingImage, "field 'ivOnboardingImage'", ImageView.class);
    target.tvOnboardingTitle = Utils.findRequiredViewAsType(source, R.id.tvOnboardingTitle, "field 'tvOnboardingTitle'", TextView.class);
    target.tvOnboardingText = Utils.findRequiredViewAsType(source, R.id.tvOnboardingText, "field 'tvOnboardingText'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btnReady, "field 'btnReady' and method 'readyClicked'");
    target.btnReady = Utils.castView(view, R.id.btnReady, "field 'btnReady'", Button.class);
    // Keeping the button view lets `unbind` remove its click listener after the fragment's field
    // has been cleared.
    btnReadyView = view;
    // `DebouncingOnClickListener` drops repeated clicks that arrive in quick succession, so
    // `readyClicked` does not run twice from one tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.readyClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    OnboardingSlidePageFragment target = this.target;
    // A second call to `unbind` throws, because `target` is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivOnboardingImage = null;
    target.tvOnboardingTitle = null;
    target.tvOnboardingText = null;
    target.btnReady = null;

    btnReadyView.setOnClickListener(null);
    btnReadyView = null;
  }
}
