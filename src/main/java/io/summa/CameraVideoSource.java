package io.summa;

import android.app.Activity;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import io.summa.image.R;
import io.summa.toolkit.MaterialCamera;

import java.io.File;
import java.io.IOException;

/**
 * This class receives videos from {@link MediaToolkit} using camera app.
 * Make sure camera access specified in {@code AndroidManifest.xml}.
 */
public class CameraVideoSource extends ContextualVideoSource {

    private File result;
    private File videoFile;

    /**
     * -2 matches neither RESULT_OK nor RESULT_CANCELED, marking that no result has arrived yet.
     */
    private int globalResultCode = -2;
    private final int obtainTimeout = 500;
    private final int captureRequestId = 3;
    private final String tag = getClass().getSimpleName();

    /**
     * Obtains video from camera application.
     *
     * @param videoCallback in order to be notified about long running operation.
     */
    @Override
    public void obtainVideo(VideoCallback videoCallback) throws IllegalStateException {
        if (videoCallback == null) {
            Log.d(tag, "VideoCallback can't be null.");
            return;
        }
        // Cleared on every call so an earlier recording is never delivered again.
        result = null;
        videoFile = null;

        if (client == null) {
            throw new IllegalStateException("Not attached to client. Please use ImageToolkit.");
        }

        try {
            videoFile = client.createVideoFile();
        } catch (IOException e) {
            Log.e(tag, "Error: " + e);
        }

        // The camera is only launched once a target file exists to record into.
        if (videoFile != null) {
            // Caps recordings at 4 * 1024 * 1024 = 4,194,304 bytes; with autoSubmit off the user
            // must confirm with the mcam_use_video label.
            new MaterialCamera((Activity) client)
                    .fullFileName(videoFile.getAbsolutePath())
                    .showPortraitWarning(false)
                    .defaultToFrontFacing(true)
                    .audioDisabled(false)
                    .maxAllowedFileSize(4 * 1024 * 1024)
                    .allowChangeCamera(true)
                    .videoEncodingBitRate(500000) // 500 kbps
                    .audioEncodingBitRate(128000) // 128 kbps
                    .videoFrameRate(30)
                    .videoPreferredHeight(480)
                    .qualityProfile(CamcorderProfile.QUALITY_HIGH)
                    .allowRetry(true)
                    .autoSubmit(false)
                    .labelConfirm(R.string.mcam_use_video)
                    .start(captureRequestId);

            // Blocks until onActivityResult calls unlock(); a false return is treated as a
            // timeout.
            if (lock(obtainTimeout)) {
                if (result == null) {
                    if (globalResultCode == Activity.RESULT_CANCELED) {
                        videoCallback.onCancel();
                    } else {
                        videoCallback.onError(MediaToolkit.ERROR.VIDEO_UNAVAILABLE_ERROR);
                    }

                    ((AppCompatActivity) client).finishActivity(captureRequestId);

                } else {
                    videoCallback.onVideo(result);
                }
            } else {
                videoCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
                ((AppCompatActivity) client).finishActivity(captureRequestId);
            }
        } else {
            videoCallback.onError(MediaToolkit.ERROR.VIDEO_UNAVAILABLE_ERROR);
        }
    }

    /**
     * Invocation of this method indicates that {@link Activity} of this {@link Contextual}
     * received result.
     * This method is called by a {@link MediaToolkitActivity} only.
     *
     * @param requestCode takes id of the received request.
     * @param resultCode  takes result code returned from the camera application.
     * @param data        takes video received from the camera application.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == captureRequestId) {
            globalResultCode = resultCode;
            Log.v(tag, "Received activity result.");
            if (resultCode == Activity.RESULT_OK) {
                // The returned URI is only checked for presence; the file delivered is the one
                // recorded at videoFile's path.
                if (data.getData() != null) {
                    result = videoFile;
                    // Ownership passes to result, so the file is not reused by a later call.
                    videoFile = null;
                } else {
                    Log.e(tag, "Received null data.");
                }
            }
            // Runs for every result of this request so the waiting obtainVideo always wakes.
            unlock();
        }
    }
}
