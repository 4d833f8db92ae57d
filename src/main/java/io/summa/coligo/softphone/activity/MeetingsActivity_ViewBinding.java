/*
 * Binds MeetingsActivity's webView field to the view with id webviewMeetings and clears the field
 * again on unbind; each binding can be unbound only once.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class MeetingsActivity_ViewBinding implements Unbinder {
  private MeetingsActivity target;

  @UiThread
  public MeetingsActivity_ViewBinding(MeetingsActivity target) {
    // With no explicit root, the activity's window decor view is searched, so setContentView must
    // already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MeetingsActivity_ViewBinding(MeetingsActivity target, View source) {
    this.target = target;

    target.webView = Utils.findRequiredViewAsType(source, R.id.webviewMeetings, "field 'webView'", WebView.class);
  }

  @Override
  public void unbind() {
    MeetingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
  }
}
