/*
 * Routes OnboardingActivity's request for RECORD_AUDIO and READ_PHONE_STATE. It calls straight
 * through when both are already held, and otherwise shows a rationale or asks the system. It then
 * maps the system's answer to the activity's granted, denied or never-ask handlers.
 */
package io.summa.coligo.softphone.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class OnboardingActivityPermissionsDispatcher {

  /**
   * Identifies this request in onRequestPermissionsResult; other request codes fall to the default
   * case and are ignored.
   */
  private static final int REQUEST_REQUESTCALLPERMISSION = 11;

  private static final String[] PERMISSION_REQUESTCALLPERMISSION = new String[] {"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"};

  private OnboardingActivityPermissionsDispatcher() {
  }

  static void requestCallPermissionWithPermissionCheck(@NonNull OnboardingActivity target) {
      // Both permissions must already be held for the direct call.
      if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTCALLPERMISSION)) {
          target.requestCallPermission();
      } else {
          if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTCALLPERMISSION)) {
              target.showRationaleForRecordAudio(new OnboardingActivityRequestCallPermissionPermissionRequest(target));
          } else {
              ActivityCompat.requestPermissions(target, PERMISSION_REQUESTCALLPERMISSION, REQUEST_REQUESTCALLPERMISSION);
          }
      }
  }

  static void onRequestPermissionsResult(@NonNull OnboardingActivity target, int requestCode,
      @NonNull int[] grantResults) {
      switch (requestCode) {
          case REQUEST_REQUESTCALLPERMISSION:
              // This succeeds only when every requested permission was granted.
              if (PermissionUtils.verifyPermissions(grantResults)) {
                  target.requestCallPermission();
              } else {
                  // After a denial, a false rationale answer means the system will not prompt
                  // again, so only the settings route is left.
                  if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTCALLPERMISSION)) {
                      target.showNeverAskForRecordAudio();
                  } else {
                      target.showDeniedForRecordAudio();
                  }
              }
              break;
          default:
              break;
      }
  }

  private static final class OnboardingActivityRequestCallPermissionPermissionRequest implements PermissionRequest {
    /**
     * The activity is held weakly so that a rationale dialog left open does not keep a destroyed
     * activity alive; both callbacks do nothing once it is gone.
     */
    private final WeakReference<OnboardingActivity> weakTarget;

    private OnboardingActivityRequestCallPermissionPermissionRequest(OnboardingActivity target) {
        this.weakTarget = new WeakReference<OnboardingActivity>(target);
    }

    @Override
    public void proceed() {
      OnboardingActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_REQUESTCALLPERMISSION, REQUEST_REQUESTCALLPERMISSION);
    }

    @Override
    public void cancel() {
      OnboardingActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForRecordAudio();
    }
  }
}
