/*
 * Gates placing a call and answering a call behind the RECORD_AUDIO and READ_PHONE_STATE
 * permissions. Each entry method runs the CallActivity action at once when both permissions are
 * already held. Otherwise it stores a pending request holding the call arguments, then either
 * hands that request to the activity's rationale UI or asks the system directly. The activity must
 * forward its permission result to onRequestPermissionsResult. That method replays the stored
 * request on success, or shows the never-ask or denied UI, and then clears the slot.
 */
package io.summa.coligo.softphone.activity;

import androidx.core.app.ActivityCompat;

import io.summa.coligo.grid.model.Call;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class CallActivityPermissionsDispatcher {

	/**
	 * Request codes tell the two flows apart when the result comes back, so they must stay
	 * distinct from each other and from the codes 2 to 7 used by
	 * ChatActivityPermissionsDispatcher.
	 */
	private static final int REQUEST_PERFORMANSWER = 0;

	private static final int REQUEST_PERFORMCALL = 1;

	private static final String[] PERMISSION_PERFORMANSWER = new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"};

	private static final String[] PERMISSION_PERFORMCALL = new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"};

	/**
	 * Static slot holding the arguments of the latest answer attempt that is waiting for a result;
	 * starting a second attempt before the result arrives overwrites the first one.
	 */
	private static GrantableRequest PENDING_PERFORMANSWER;

	private static GrantableRequest PENDING_PERFORMCALL;

	private CallActivityPermissionsDispatcher() {
	}

	static void performCallWithPermissionCheck(CallActivity target, String number) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERFORMCALL)) {
			target.performCall(number);
		} else {
			// Stored before branching so that both the rationale path (via proceed) and the later
			// system result can reach the saved number.
			PENDING_PERFORMCALL = new CallActivityPerformCallPermissionRequest(target, number);
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERFORMCALL)) {
				// Returns without asking the system; the activity's rationale UI must call
				// proceed, which issues the request, or cancel, which shows the denied UI.
				target.showRationaleForRecordAudio(PENDING_PERFORMCALL);
				return;
			}
			ActivityCompat.requestPermissions(target, PERMISSION_PERFORMCALL, REQUEST_PERFORMCALL);
		}
	}

	static void performAnswerWithPermissionCheck(CallActivity target, Call call) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERFORMANSWER)) {
			target.performAnswer(call);
		} else {
			PENDING_PERFORMANSWER = new CallActivityPerformAnswerPermissionRequest(target, call);
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERFORMANSWER)) {
				target.showRationaleForRecordAudio(PENDING_PERFORMANSWER);
				return;
			}
			ActivityCompat.requestPermissions(target, PERMISSION_PERFORMANSWER, REQUEST_PERFORMANSWER);
		}
	}

	static void onRequestPermissionsResult(CallActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERFORMANSWER:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					if (PENDING_PERFORMANSWER != null) {
						PENDING_PERFORMANSWER.grant();
					}
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERFORMANSWER)) {
					target.showNeverAskForRecordAudio();
				} else {
					target.showDeniedForRecordAudio();
				}
				// Cleared on every outcome, so a later result for this code cannot replay a stale
				// call.
				PENDING_PERFORMANSWER = null;
				break;
			case REQUEST_PERFORMCALL:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					if (PENDING_PERFORMCALL != null) {
						PENDING_PERFORMCALL.grant();
					}
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERFORMCALL)) {
					target.showNeverAskForRecordAudio();
				} else {
					target.showDeniedForRecordAudio();
				}
				PENDING_PERFORMCALL = null;
				break;
		}
	}

	/**
	 * Holds the activity weakly so a pending request does not keep a destroyed activity alive;
	 * each callback becomes a no-op once the activity has been collected.
	 */
	private static final class CallActivityPerformAnswerPermissionRequest implements GrantableRequest {

		private final WeakReference<CallActivity> weakTarget;

		private final Call call;

		private CallActivityPerformAnswerPermissionRequest(CallActivity target, Call call) {
			this.weakTarget = new WeakReference<>(target);
			this.call = call;
		}

		@Override
		public void proceed() {
			CallActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			// Uses the same request code as the direct path, so the result lands in the same
			// switch case and triggers grant.
			ActivityCompat.requestPermissions(target, PERMISSION_PERFORMANSWER, REQUEST_PERFORMANSWER);
		}

		@Override
		public void cancel() {
			CallActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.showDeniedForRecordAudio();
		}

		@Override
		public void grant() {
			CallActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.performAnswer(this.call);
		}
	}

	private static final class CallActivityPerformCallPermissionRequest implements GrantableRequest {

		private final WeakReference<CallActivity> weakTarget;

		private final String number;

		private CallActivityPerformCallPermissionRequest(CallActivity target, String number) {
			this.weakTarget = new WeakReference<>(target);
			this.number = number;
		}

		@Override
		public void proceed() {
			CallActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			ActivityCompat.requestPermissions(target, PERMISSION_PERFORMCALL, REQUEST_PERFORMCALL);
		}

		@Override
		public void cancel() {
			CallActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.showDeniedForRecordAudio();
		}

		@Override
		public void grant() {
			CallActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.performCall(this.number);
		}
	}
}
