/*
 * Base activity for picking an image from the camera or the gallery. createImageChooserDialog
 * offers the two choices and sends each through the permission dispatcher, which calls
 * checkCameraPermissions or checkGalleryPermission once the needed permissions are held. Those
 * start a MediaToolkit with the matching source and deliver results to the subclass's
 * ImageCallback. Activity results go to the toolkit stored by setToolkit. Permission results go to
 * the dispatcher, which falls back to a toast or a settings dialog when access is refused.
 */
package io.summa.coligo.softphone.activity.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import io.summa.CameraImageSource;
import io.summa.ContextualImageSource;
import io.summa.GalleryImageSource;
import io.summa.ImageCallback;
import io.summa.MediaToolkit;
import io.summa.MediaToolkitActivity;
import io.summa.coligo.softphone.R;

import java.io.File;
import java.io.IOException;

public abstract class ColigoImageHandleActivity extends ColigoActivity implements MediaToolkitActivity {

    /**
     * Receives activity results in onActivityResult; stays null until setToolkit is called.
     */
    private MediaToolkit toolkit;

    /**
     * @param source can be {@code CameraImageSource()} or {@code GalleryImageSource()}
     */
    private void openToolkit(ContextualImageSource source){
        // Images come back limited to a width of 256 and cropped, and go to whichever callback the
        // subclass returns.
        new MediaToolkit(this).source(source).maxWidth(256).crop(true)
                .obtainImage(getImageCallback());
    }

    @Override
    public File createFile(String fileName, String fileExtension) {
        return null;
    }

    /**
     * Called each time a picker is opened, so a subclass may return a fresh callback for each
     * request.
     */
    protected abstract ImageCallback getImageCallback();

    @Override
    protected void onNetworkDisconnected() {

    }

    @Override
    public void setToolkit(MediaToolkit toolkit) {
        this.toolkit = toolkit;
    }

    /**
     * Opens the camera picker directly; reach it through the dispatcher's checking method so
     * camera and storage access are already granted.
     */
    public void checkCameraPermissions() {
        openToolkit(new CameraImageSource());
    }

    public void checkGalleryPermission() {
        openToolkit(new GalleryImageSource());
    }

    @Override
    public File createVideoFile() throws IOException {
        return null;
    }

    @Override
    public File createImageFile() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The name is the current time in milliseconds plus an underscore, then digits added by
        // createTempFile, ending in .png, in the app's external pictures folder. If
        // getExternalFilesDir returns null, createTempFile uses the default temporary directory.
        return File.createTempFile(System.currentTimeMillis() + "_", ".png", storageDir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the toolkit last stored by setToolkit, if any, before the base class handles them.
        if (toolkit != null) {
            toolkit.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void cameraOrStoragePermissionsDenied() {
        Toast.makeText(this, R.string.user_profile_edit_camera_and_storage_permissions_required,
                Toast.LENGTH_SHORT).show();
    }

    public void storagePermissionDenied() {
        Toast.makeText(this, R.string.user_profile_edit_storage_permission_required,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Used when a refusal comes without a rationale, the case the dispatcher treats as never ask
     * again, so the dialog points the user to system settings.
     */
    public void cameraOrStorageNeverAskAgain() {
        createPermissionDialog(R.string.user_profile_edit_permissions_dialog_title,
                R.string.user_profile_edit_permissions_dialog_message_storage_and_camera);
    }

    public void storageNeverAskAgain() {
        createPermissionDialog(R.string.user_profile_edit_permission_dialog_title,
                R.string.user_profile_edit_permissions_dialog_message_storage);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResult)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // The dispatcher ignores request codes other than its own, so other permission requests
        // are handled only by the superclass.
        ColigoImageHandleActivityPermissionsDispatcher.onRequestPermissionsResult(this,
                requestCode, grantResult);
    }


    private void createPermissionDialog(int titleResId, int messageResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        // Not cancelable, so the user must pick cancel or settings.
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.user_profile_edit_permissions_dialog_cancel, null);
        builder.setPositiveButton(R.string.user_profile_edit_permissions_dialog_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Opens the system details page for this app's own package, where
                        // permissions can be switched on by hand.
                        Uri uri = Uri.fromParts("package",
                                getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        builder.create();
        builder.show();
    }

    protected void createImageChooserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_select_image);

        builder.setItems(R.array.select_options_profile_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Position 0 of the options array starts the camera path; any other position
                // starts the gallery path.
                if(i == 0){
                    ColigoImageHandleActivityPermissionsDispatcher.checkCameraPermissionsWithPermissionCheck(ColigoImageHandleActivity.this);
                }else{
                    ColigoImageHandleActivityPermissionsDispatcher.checkGalleryPermissionWithPermissionCheck(ColigoImageHandleActivity.this);
                }
            }
        });

        builder.setNeutralButton(R.string.common_cancel,  null);
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }
}
