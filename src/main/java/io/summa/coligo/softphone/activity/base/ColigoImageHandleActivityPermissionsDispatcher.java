/*
 * Gates the two image pickers behind runtime permissions. Each check method starts its picker at
 * once when every listed permission is already held. Otherwise it asks the system using its own
 * request code. onRequestPermissionsResult matches that code and either starts the picker or
 * chooses between the never-ask-again handler and the plain denied handler.
 */
package io.summa.coligo.softphone.activity.base;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ColigoImageHandleActivityPermissionsDispatcher {
    /**
     * Request codes tie a result back to its request, so they must differ from each other and from
     * other request codes this activity uses.
     */
    private static final int REQUEST_CHECKCAMERAPERMISSIONS = 8;
    private static final int REQUEST_CHECKGALLERYPERMISSION = 9;

    /**
     * Camera capture needs both camera and storage write access; the gallery path below needs
     * storage only.
     */
    private static final String[] PERMISSION_CHECKCAMERAPERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_CHECKGALLERYPERMISSION = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

    private ColigoImageHandleActivityPermissionsDispatcher() {
    }

    static void checkCameraPermissionsWithPermissionCheck(ColigoImageHandleActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKCAMERAPERMISSIONS)) {
            target.checkCameraPermissions();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKCAMERAPERMISSIONS, REQUEST_CHECKCAMERAPERMISSIONS);
        }
    }

    static void checkGalleryPermissionWithPermissionCheck(ColigoImageHandleActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKGALLERYPERMISSION)) {
            target.checkGalleryPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHECKGALLERYPERMISSION, REQUEST_CHECKGALLERYPERMISSION);
        }
    }

    static void onRequestPermissionsResult(ColigoImageHandleActivity target, int requestCode,
            int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CHECKCAMERAPERMISSIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkCameraPermissions();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKCAMERAPERMISSIONS)) {
                    target.cameraOrStorageNeverAskAgain();
                } else {
                    target.cameraOrStoragePermissionsDenied();
                }
                break;
            case REQUEST_CHECKGALLERYPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkGalleryPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKGALLERYPERMISSION)) {
                    target.storageNeverAskAgain();
                } else {
                    target.storagePermissionDenied();
                }
                break;
            default:
                break;
        }
    }
}
