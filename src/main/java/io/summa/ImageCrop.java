/*
 * Runs MediaToolkitCropImageActivity on an existing image and hands the cropped file to an
 * ImageCallback. crop builds the intent with source and export paths, resets the shared state,
 * starts the activity and blocks in lock for up to 300 seconds. onActivityResult stores the path
 * the crop screen returns and calls unlock. crop then maps the result and result code to onImage,
 * onCancel or onError.
 */
package io.summa;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

class ImageCrop extends Contextual {

    // Its own code: results go to every part of the toolkit, and the gallery's pick uses 2.
    private final int cropRequestId = 6;
    private final int cropTimeout = 300;
    private final String tag = this.getClass().getSimpleName();

    private File result;

    private int globalResultCode = -2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cropRequestId) {
            Log.v(tag, "Received activity result.");

            globalResultCode = resultCode;

            if (resultCode == Activity.RESULT_OK) {
                // The path is read back from the returned intent, not from exportFile, so the crop
                // screen decides which file becomes the result.
                String exportPath = data.getStringExtra(MediaToolkitCropImageActivity.EXPORT_PATH);

                if (!TextUtils.isEmpty(exportPath)) {
                    result = new File(exportPath);
                }
            }
            unlock();
        }
    }

    void crop(final File imageToCrop, final ImageCallback imageCallback) throws IOException {

        Intent intent = new Intent((AppCompatActivity) client, MediaToolkitCropImageActivity.class);
        intent.putExtra(MediaToolkitCropImageActivity.PATH, imageToCrop.getAbsolutePath());
        // createImageFile may throw IOException, which leaves crop before any activity starts or
        // any callback is called.
        File exportFile = client.createImageFile();
        intent.putExtra(MediaToolkitCropImageActivity.EXPORT_PATH, exportFile.getAbsolutePath());
        intent.putExtra(MediaToolkitCropImageActivity.IS_TEMPORARY, true);
        result = null;
        // Both are reset so that state from an earlier crop cannot decide this crop's outcome.
        globalResultCode = -2;
        ((AppCompatActivity) client).startActivityForResult(intent, cropRequestId);

        final boolean lockWorked = lock(cropTimeout);

        // No file means a timeout, a cancel or a failure. Here a cancel is reported as
        // IMAGE_SELECTED_CANCELED, and the crop screen is then closed.
        if (result == null) {
            if (!lockWorked) {
                imageCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            } else if (globalResultCode == Activity.RESULT_CANCELED) {
                imageCallback.onCancel(MediaToolkit.CANCEL.IMAGE_SELECTED_CANCELED);
            } else {
                imageCallback.onError(MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR);
            }
            ((AppCompatActivity) client).finishActivity(cropRequestId);
            return;
        }

        // result is set only under RESULT_OK, so this is the normal path. The else branch covers a
        // file that is present while the wait did not confirm it.
        if (lockWorked && globalResultCode == Activity.RESULT_OK) {
            imageCallback.onImage(result);
        } else {
            if (globalResultCode == Activity.RESULT_CANCELED) {
                imageCallback.onCancel(MediaToolkit.CANCEL.CROP_ACTION_CANCELED);
            } else {
                imageCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            }
        }
    }
}
