/*
 * Gates six chat media actions behind runtime permissions: photo capture, video capture, file
 * storage, audio recording, video gallery, and storage for playing a message locally. Five of
 * these actions take no arguments, so each entry method either calls the action at once or asks
 * the system. A granted result then simply calls the action again. Only the storage check takes
 * arguments, namely a message, a reattach flag and a callback, so it alone keeps a pending request
 * that the result handler replays. No rationale step exists here, and the activity must forward
 * its permission results to onRequestPermissionsResult.
 */
package io.summa.coligo.softphone.activity;

import androidx.core.app.ActivityCompat;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.softphone.utils.localplayback.LocalPlaybackCallback;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class ChatActivityPermissionsDispatcher {

	/**
	 * The switch in onRequestPermissionsResult matches these codes as literal numbers 2 to 7, so
	 * changing a constant without its case label would route results wrongly; the values also stay
	 * clear of 0 and 1 used by CallActivityPermissionsDispatcher.
	 */
	private static final int REQUEST_CHECKCAMERAPERMISSIONS = 2;

	private static final int REQUEST_CHECKFILESTORAGEPERMISSIONS = 3;

	private static final int REQUEST_CHECKRECORDAUDIOPERMISSION = 4;

	private static final int REQUEST_CHECKSTORAGEPERMISSION = 5;

	private static final int REQUEST_CHECKVIDEOCAMERAPERMISSIONS = 6;

	private static final int REQUEST_CHECKVIDEOGALLERYPERMISSION = 7;

	/**
	 * A grant counts only if every entry in the array is granted, so photo capture also fails when
	 * storage write is refused.
	 */
	private static final String[] PERMISSION_CHECKCAMERAPERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

	private static final String[] PERMISSION_CHECKFILESTORAGEPERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

	private static final String[] PERMISSION_CHECKRECORDAUDIOPERMISSION = new String[]{"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};

	private static final String[] PERMISSION_CHECKSTORAGEPERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

	/**
	 * Video capture needs all three permissions; refusing any one of them sends the result to the
	 * combined camera, storage or audio denial UI.
	 */
	private static final String[] PERMISSION_CHECKVIDEOCAMERAPERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};

	/**
	 * Same permissions as the file storage set, but a separate code routes the grant to
	 * checkVideoGalleryPermission instead of checkFileStoragePermissions.
	 */
	private static final String[] PERMISSION_CHECKVIDEOGALLERYPERMISSION = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

	/**
	 * The only pending slot in this class; a second storage check before the result arrives
	 * replaces the first message and callback.
	 */
	private static GrantableRequest PENDING_CHECKSTORAGEPERMISSION;

	private ChatActivityPermissionsDispatcher() {
	}

	/**
	 * Asks the system straight away when the permission is missing; on a grant, the result handler
	 * calls checkCameraPermissions again with no saved state.
	 */
	static void checkCameraPermissionsWithPermissionCheck(ChatActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKCAMERAPERMISSIONS)) {
			target.checkCameraPermissions();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKCAMERAPERMISSIONS, REQUEST_CHECKCAMERAPERMISSIONS);
		}
	}

	static void checkVideoCameraPermissionsWithPermissionCheck(ChatActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKVIDEOCAMERAPERMISSIONS)) {
			target.checkVideoCameraPermissions();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKVIDEOCAMERAPERMISSIONS, REQUEST_CHECKVIDEOCAMERAPERMISSIONS);
		}
	}

	static void checkFileStoragePermissionsWithPermissionCheck(ChatActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKFILESTORAGEPERMISSIONS)) {
			target.checkFileStoragePermissions();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKFILESTORAGEPERMISSIONS, REQUEST_CHECKFILESTORAGEPERMISSIONS);
		}
	}

	static void checkRecordAudioPermissionWithPermissionCheck(ChatActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKRECORDAUDIOPERMISSION)) {
			target.checkRecordAudioPermission();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKRECORDAUDIOPERMISSION, REQUEST_CHECKRECORDAUDIOPERMISSION);
		}
	}

	static void checkVideoGalleryPermissionWithPermissionCheck(ChatActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKVIDEOGALLERYPERMISSION)) {
			target.checkVideoGalleryPermission();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKVIDEOGALLERYPERMISSION, REQUEST_CHECKVIDEOGALLERYPERMISSION);
		}
	}

	static void checkStoragePermissionWithPermissionCheck(ChatActivity target, ChatMessage message, boolean isReattach, LocalPlaybackCallback callback) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKSTORAGEPERMISSION)) {
			target.checkStoragePermission(message, isReattach, callback);
		} else {
			// Saved before the request so that case 5 can call the action again with the same
			// message, reattach flag and callback.
			PENDING_CHECKSTORAGEPERMISSION = new ChatActivityCheckStoragePermissionPermissionRequest(target, message, isReattach, callback);
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKSTORAGEPERMISSION, REQUEST_CHECKSTORAGEPERMISSION);
		}
	}

	static void onRequestPermissionsResult(ChatActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case 2:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.checkCameraPermissions();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKCAMERAPERMISSIONS)) {
					target.cameraOrStorageNeverAskAgain();
				} else {
					target.cameraOrStoragePermissionsDenied();
				}
				break;
			case 3:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.checkFileStoragePermissions();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKFILESTORAGEPERMISSIONS)) {
					target.readAndWriteStorageNeverAskAgain();
				} else {
					target.readAndWriteStoragePermissionDenied();
				}
				break;
			case 4:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.checkRecordAudioPermission();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKRECORDAUDIOPERMISSION)) {
					target.recordAudioNeverAskAgain();
				} else {
					target.recordPermissionDenied();
				}
				break;
			case 5:
				// Unlike the other cases, a grant here replays the saved request rather than
				// calling the action directly, because the action needs the stored arguments.
				if (PermissionUtils.verifyPermissions(grantResults)) {
					if (PENDING_CHECKSTORAGEPERMISSION != null) {
						PENDING_CHECKSTORAGEPERMISSION.grant();
					}
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKSTORAGEPERMISSION)) {
					target.storageNeverAskAgain();
				} else {
					target.storagePermissionDenied();
				}
				// Cleared after both grant and denial, so a later result with code 5 cannot
				// deliver an old message to its callback.
				PENDING_CHECKSTORAGEPERMISSION = null;
				break;
			case 6:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.checkVideoCameraPermissions();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKVIDEOCAMERAPERMISSIONS)) {
					target.cameraOrStorageOrAudioNeverAskAgain();
				} else {
					target.cameraOrStorageOrAudioPermissionsDenied();
				}
				break;
			case 7:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.checkVideoGalleryPermission();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKVIDEOGALLERYPERMISSION)) {
					// The gallery shares the read-and-write storage denial UI with case 3, because
					// both flows ask for the same permissions.
					target.readAndWriteStorageNeverAskAgain();
				} else {
					target.readAndWriteStoragePermissionDenied();
				}
				break;
		}
	}

	/**
	 * Weak reference so a pending storage request does not keep a finished ChatActivity alive; all
	 * three callbacks do nothing once it has been collected.
	 */
	private static final class ChatActivityCheckStoragePermissionPermissionRequest implements GrantableRequest {
		private final WeakReference<ChatActivity> weakTarget;

		private final ChatMessage message;

		private final boolean isReattach;

		private final LocalPlaybackCallback callback;

		private ChatActivityCheckStoragePermissionPermissionRequest(ChatActivity target, ChatMessage message, boolean isReattach, LocalPlaybackCallback callback) {
			this.weakTarget = new WeakReference<>(target);
			this.message = message;
			this.isReattach = isReattach;
			this.callback = callback;
		}

		@Override
		public void proceed() {
			ChatActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			// Requests with code 5, so the answer goes through the same result case that calls
			// grant.
			ActivityCompat.requestPermissions(target, PERMISSION_CHECKSTORAGEPERMISSION, REQUEST_CHECKSTORAGEPERMISSION);
		}

		@Override
		public void cancel() {
			ChatActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			target.storagePermissionDenied();
		}

		@Override
		public void grant() {
			ChatActivity target = this.weakTarget.get();
			if (target == null) {
				return;
			}
			// Passes the exact message, reattach flag and callback captured when the permission
			// was first missing.
			target.checkStoragePermission(this.message, this.isReattach, this.callback);
		}
	}
}
