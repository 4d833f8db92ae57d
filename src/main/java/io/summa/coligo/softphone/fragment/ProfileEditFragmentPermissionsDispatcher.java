/*
 * Runs ProfileEditFragment's camera and gallery actions only once the Android runtime permissions
 * they need are held. Each "WithPermissionCheck" method either calls the fragment's action
 * directly or asks the fragment to request the missing permissions under its own request code. The
 * fragment must forward its permission results to onRequestPermissionsResult, which uses that code
 * to retry the action, report a permanent denial, or report a plain denial.
 */
package io.summa.coligo.softphone.fragment;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class ProfileEditFragmentPermissionsDispatcher {
    /**
     * The camera path needs storage as well as camera access, so all of these must be granted
     * before the camera action runs.
     */
    private static final String[] PERMISSION_CHECKCAMERAPERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Request codes tell the two flows apart when results come back; they must stay distinct.
     */
    private static final int REQUEST_CHECKCAMERAPERMISSIONS = 12;
    private static final String[] PERMISSION_CHECKGALLERYPERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int REQUEST_CHECKGALLERYPERMISSION = 13;

    private ProfileEditFragmentPermissionsDispatcher() {
    }

    static void checkCameraPermissionsWithPermissionCheck( ProfileEditFragment target) {
        FragmentActivity activity = target.getActivity();
        String[] permissions = PERMISSION_CHECKCAMERAPERMISSIONS;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.checkCameraPermissions();
        } else {
            // The literal 12 equals REQUEST_CHECKCAMERAPERMISSIONS, which is the case
            // onRequestPermissionsResult routes to the camera flow.
            target.requestPermissions(permissions, 12);
        }

    }

    static void checkGalleryPermissionWithPermissionCheck( ProfileEditFragment target) {
        FragmentActivity activity = target.getActivity();
        String[] permissions = PERMISSION_CHECKGALLERYPERMISSION;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.checkGalleryPermission();
        } else {
            // The literal 13 equals REQUEST_CHECKGALLERYPERMISSION, routing the result to the
            // gallery flow.
            target.requestPermissions(permissions, 13);
        }

    }

    static void onRequestPermissionsResult( ProfileEditFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 12:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkCameraPermissions();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKCAMERAPERMISSIONS)) {
                    target.cameraOrStorageNeverAskAgain();
                } else {
                    target.cameraOrStoragePermissionsDenied();
                }

                return;
            case 13:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkGalleryPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKGALLERYPERMISSION)) {
                    target.storageNeverAskAgain();
                } else {
                    target.storagePermissionDenied();
                }

                return;
            // Codes from other requests are ignored, so the fragment may issue its own requests
            // with other codes.
            default:
        }
    }
}
