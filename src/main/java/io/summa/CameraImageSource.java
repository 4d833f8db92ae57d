/*
 * Captures a still photo through MaterialCamera and hands it back as a smaller JPEG file.
 * obtainImage creates a target file from the client, starts the camera with captureRequestId and
 * then blocks in lock(obtainTimeout). onActivityResult runs while obtainImage is blocked: it
 * decodes the capture, writes a compressed copy into result, deletes the original and calls
 * unlock. obtainImage then reads result and globalResultCode and reports an image, a cancel or an
 * error to the callback. A false return from lock is reported as a timeout.
 */
package io.summa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import io.summa.toolkit.MaterialCamera;
import io.summa.toolkit.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class received images from {@link MediaToolkit} using camera app.
 * Make sure camera access specified in {@code AndroidManifest.xml}.
 */
public class CameraImageSource extends ContextualImageSource {
    /**
     * Starts at -2, which matches neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a missing
     * image before any result counts as an error rather than a cancel.
     */
    private int globalResultCode = -2;
    /**
     * Set only by onActivityResult after the compressed copy is written, and read by obtainImage
     * once lock returns.
     */
    private File result;
    private File photoFile;
    private Uri photoUri;

    /**
     * Passed as both the width and the height bound to getRotatedBitmap.
     */
    private final int DEFAULT_IMAGE_SIZE = 1024;
    private final int obtainTimeout = 300;
    /**
     * Must match the check in onActivityResult and the finishActivity calls, or results are
     * ignored and the camera is not closed.
     */
    private final int captureRequestId = 1;
    private final String tag = getClass().getSimpleName();

    /**
     * Obtains image from camera application.
     * Make sure camera access specified in {@code AndroidManifest.xml}.
     * <p>
     *
     * @param imageCallback in order to be notified about long running operation.
     */
    @Override
    public void obtainImage(ImageCallback imageCallback) throws IllegalStateException {
        if (imageCallback == null) {
            Log.d(tag, "ImageCallback can't be null.");
            return;
        }
        // Cleared on each call so a file from an earlier capture is never reported again.
        result = null;
        photoUri = null;
        photoFile = null;

        if (client == null)
            throw new IllegalStateException("Not attached to client. Please use ImageToolkit.");

        AppCompatActivity activity = (AppCompatActivity) client;
        try {
            photoFile = client.createImageFile();
            // Only an IOException is caught; photoUri then stays null and the last branch reports
            // IMAGE_UNAVAILABLE_ERROR. The camera itself is given the absolute path, so the URI
            // serves here only as a success flag.
            photoUri = FileProvider.getUriForFile(activity, "io.summa.image.fileprovider", photoFile);
        } catch (IOException e) {
            Log.e(tag, "Error: " + e);
        }

        if (photoUri != null) {
            MaterialCamera mc = new MaterialCamera((Activity) client)
                    .fullFileName(photoFile.getAbsolutePath())
                    .stillShot() // launches the Camera in stillshot mode
                    .allowRetry(true)
                    .audioDisabled(true)
                    .allowChangeCamera(true)
                    .defaultToFrontFacing(true);

            // Returns without waiting; the captured image arrives later through onActivityResult.
            mc.start(captureRequestId);

            if (lock(obtainTimeout)) {
                if (result == null) {
                    if (globalResultCode == Activity.RESULT_CANCELED)
                        imageCallback.onCancel(MediaToolkit.CANCEL.IMAGE_SELECTED_CANCELED);
                    else
                        imageCallback.onError(MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR);
                    // Closes the camera activity in case it is still open after a cancel or a
                    // failed copy.
                    activity.finishActivity(captureRequestId);
                } else
                    imageCallback.onImage(result);
            } else {
                imageCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
                activity.finishActivity(captureRequestId);
            }
        } else imageCallback.onError(MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");

        // Results for other request ids are ignored and do not unlock the waiting call.
        if (requestCode == captureRequestId) {
            globalResultCode = resultCode;
            Log.v(tag, "Received activity result.");

            if (resultCode == Activity.RESULT_OK) {

                // Decodes the file at the returned URI's path, rotated and bounded to 1024 by
                // 1024.
                Bitmap bitmap = ImageUtil.getRotatedBitmap((Uri.parse(String.valueOf(data.getData())).getPath()), DEFAULT_IMAGE_SIZE, DEFAULT_IMAGE_SIZE);
                if (null != bitmap) {

                    FileOutputStream fos = null;
                    File newFile = null;

                    try {
                        newFile = client.createImageFile();
                        fos = new FileOutputStream(newFile);
                        // Quality 50; a false return is turned into an exception so the partly
                        // written file is deleted below.
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos))
                            throw new IOException("Bitmap compression failed.");
                    } catch (Exception e) {
                        Log.e(tag, "Error: " + e);
                        if (newFile != null) {
                            delete(newFile);
                            newFile = null;
                        }
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ex) {
                                Log.e(tag, "Error: " + ex);
                            }
                        }
                    }

                    bitmap.recycle();

                    // The original capture is deleted whether or not the copy succeeded.
                    delete(photoFile);

                    // newFile is null when creating or writing the copy failed; result then stays null
                    // and obtainImage reports an error.
                    if (newFile != null)
                        result = newFile;
                    photoFile = null;
                    photoUri = null;
                }
            }
            // Runs for every result with this request id, including cancels, so obtainImage always
            // wakes without waiting for the timeout.
            unlock();
        }

    }

    /**
     * A failed deletion is only logged, never thrown.
     */
    private void delete(File file) {
        if (file.exists()) {
            if (file.delete())
                Log.d(tag, "File removal ok: " + file.getAbsolutePath());
            else
                Log.w(tag, "File removal failed: " + file.getAbsolutePath());
        } else
            Log.v(tag, "File removal ignore: " + file.getAbsolutePath());
    }
}
