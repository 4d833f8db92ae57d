/*
 * Wires ProfileActivity's three view fields to their views by id and clears them again on unbind.
 * The one-argument constructor searches the window's decor view. unbind may run only once, because
 * the first call drops the target reference and a second call throws.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and the
    // quoted field name goes into that error message.
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'mainLayout'", ConstraintLayout.class);
    target.mPrimaryFragmentHolder = Utils.findRequiredViewAsType(source, R.id.user_activity_main_content, "field 'mPrimaryFragmentHolder'", FrameLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.edit_user_toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLayout = null;
    target.mPrimaryFragmentHolder = null;
    target.toolbar = null;
  }
}
