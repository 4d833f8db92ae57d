/*
 * Connects SettingsActivity's annotated fields and click handlers to the views under a given root,
 * and undoes that in unbind. Each field is looked up by resource id and checked for type. Each
 * clickable holder gets a debouncing listener that calls the matching activity method and is kept
 * in a field so unbind can detach it. unbind must run at most once, after which the activity's
 * view fields are null.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null means the bindings are already gone.
   */
  private SettingsActivity target;

  /**
   * Each of these fields holds a view with a click handler, kept only so unbind can remove its
   * listener.
   */
  private View view7f0a0193;

  private View view7f0a0219;

  private View view7f0a0337;

  private View view7f0a03e2;

  private View view7f0a0485;

  private View view7f0a04ff;

  private View view7f0a0927;

  private View view7f0a052b;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Uses the window's decor view as the root, so ids are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // A missing view or one of the wrong type throws an exception naming the field in the given
    // text, so a layout change that drops an id fails here.
    target.swPresence = Utils.findRequiredViewAsType(source, R.id.swPresence, "field 'swPresence'", Switch.class);
    target.swSopho = Utils.findRequiredViewAsType(source, R.id.swSopho, "field 'swSopho'", Switch.class);
    target.swIncomingCall = Utils.findRequiredViewAsType(source, R.id.swIncomingCall, "field 'swIncomingCall'", Switch.class);
    target.tvDefaultAction = Utils.findRequiredViewAsType(source, R.id.tvDefaultActionValue, "field 'tvDefaultAction'", TextView.class);
    target.swAutoDownload = Utils.findRequiredViewAsType(source, R.id.swAutoDownload, "field 'swAutoDownload'", Switch.class);
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'mainLayout'", ConstraintLayout.class);
    // A view that is both a field and a click target is found once and then cast, so one lookup
    // serves both.
    view = Utils.findRequiredView(source, R.id.settingsBackArrow, "field 'ivBack' and method 'onBackClicked'");
    target.ivBack = Utils.castView(view, R.id.settingsBackArrow, "field 'ivBack'", ImageView.class);
    view7f0a052b = view;
    // The debouncing listener drops repeated clicks that arrive before the first one is handled,
    // so one tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClicked();
      }
    });
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pbProgress, "field 'pbProgress'", ProgressBar.class);
    target.vLogsHolder = Utils.findRequiredView(source, R.id.myLogsHolder, "field 'vLogsHolder'");
    view = Utils.findRequiredView(source, R.id.tvBuild, "field 'tvBuild' and method 'onVersionClicked'");
    target.tvBuild = Utils.castView(view, R.id.tvBuild, "field 'tvBuild'", TextView.class);
    view7f0a0927 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVersionClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.rlIncomingCallHolder, "field 'rlIncomingCallHolder' and method 'onIncomingCallsClicked'");
    target.rlIncomingCallHolder = Utils.castView(view, R.id.rlIncomingCallHolder, "field 'rlIncomingCallHolder'", RelativeLayout.class);
    view7f0a03e2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIncomingCallsClicked();
      }
    });
    target.shareLogsContainer = Utils.findRequiredView(source, R.id.shareLogsContainer, "field 'shareLogsContainer'");
    target.splitterBelowShareLogs = Utils.findRequiredView(source, R.id.splitterBelowShareLogs, "field 'splitterBelowShareLogs'");
    target.shareLogs = Utils.findRequiredViewAsType(source, R.id.shareLogs, "field 'shareLogs'", Button.class);
    target.switchLogsObtaining = Utils.findRequiredViewAsType(source, R.id.switchLogsObtaining, "field 'switchLogsObtaining'", SwitchCompat.class);
    // This holder has only a click handler and no field in the activity.
    view = Utils.findRequiredView(source, R.id.enablePresenceHolder, "method 'onPresenceClicked'");
    view7f0a0337 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPresenceClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.enableSophoHolder, "method 'onSophoClicked'");
    view7f0a0485 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSophoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.autoDownloadHolder, "method 'onAutoDownloadClicked'");
    view7f0a0219 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAutoDownloadClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.defaultActionHolder, "method 'onDefaultActionClicked'");
    view7f0a0193 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDefaultActionClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.myLogOutHolder, "method 'onLogoutClick'");
    view7f0a04ff = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogoutClick();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second call throws, because the first has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's view fields are null, so activity code that runs later must not
    // rely on them.
    target.swPresence = null;
    target.swSopho = null;
    target.swIncomingCall = null;
    target.tvDefaultAction = null;
    target.swAutoDownload = null;
    target.mainLayout = null;
    target.ivBack = null;
    target.pbProgress = null;
    target.vLogsHolder = null;
    target.tvBuild = null;
    target.rlIncomingCallHolder = null;
    target.shareLogsContainer = null;
    target.splitterBelowShareLogs = null;
    target.shareLogs = null;
    target.switchLogsObtaining = null;

    // Removing each listener stops clicks after unbind from reaching the activity, and nulling the
    // field drops the view.
    view7f0a052b.setOnClickListener(null);
    view7f0a052b = null;
    view7f0a0927.setOnClickListener(null);
    view7f0a0927 = null;
    view7f0a03e2.setOnClickListener(null);
    view7f0a03e2 = null;
    view7f0a0337.setOnClickListener(null);
    view7f0a0337 = null;
    view7f0a0485.setOnClickListener(null);
    view7f0a0485 = null;
    view7f0a0219.setOnClickListener(null);
    view7f0a0219 = null;
    view7f0a0193.setOnClickListener(null);
    view7f0a0193 = null;
    view7f0a04ff.setOnClickListener(null);
    view7f0a04ff = null;
  }
}
