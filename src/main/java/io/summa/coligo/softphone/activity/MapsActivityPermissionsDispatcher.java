/*
 * Gates MapsActivity's map setup behind location permission with the PermissionsDispatcher
 * library. setUpMapsWithPermissionCheck calls setUpMaps at once when both fine and coarse location
 * are held. It shows a rationale first when the system says one is due, and otherwise requests the
 * permissions. The activity forwards its permission result here, and the outcome selects setUpMaps
 * or one of the two denial messages.
 */
package io.summa.coligo.softphone.activity;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MapsActivityPermissionsDispatcher {

	/**
	 * Used by both request paths, so either one's result is matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_SETUPMAPS = 10;

	/**
	 * Both must be granted for setUpMaps to run.
	 */
	private static final String[] PERMISSION_SETUPMAPS = new String[] {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION" };

	private MapsActivityPermissionsDispatcher() {
	}

	static void setUpMapsWithPermissionCheck(MapsActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SETUPMAPS)) {
			target.setUpMaps();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETUPMAPS)) {
			target.showRationaleForMaps(new MapsActivitySetUpMapsPermissionRequest(target));
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_SETUPMAPS, REQUEST_SETUPMAPS);
		}
	}

	static void onRequestPermissionsResult(MapsActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SETUPMAPS:
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.setUpMaps();
			} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SETUPMAPS)) {
				target.showNeverAskForRecordAudio();
			} else {
				target.showDeniedForRecordAudio();
			}
			break;
		default:
			break;
		}
	}

	private static final class MapsActivitySetUpMapsPermissionRequest implements PermissionRequest {
		/**
		 * A weak reference, so a pending dialog choice does not keep a destroyed activity alive;
		 * proceed and cancel do nothing once it is gone.
		 */
		private final WeakReference<MapsActivity> weakTarget;

		private MapsActivitySetUpMapsPermissionRequest(MapsActivity target) {
			this.weakTarget = new WeakReference<>(target);
		}

		@Override
		public void proceed() {
			MapsActivity target = weakTarget.get();
			if (target == null) return;
			ActivityCompat.requestPermissions(target, PERMISSION_SETUPMAPS, REQUEST_SETUPMAPS);
		}

		@Override
		public void cancel() {
			MapsActivity target = weakTarget.get();
			if (target == null) return;
			target.showDeniedForRecordAudio();
		}
	}
}
