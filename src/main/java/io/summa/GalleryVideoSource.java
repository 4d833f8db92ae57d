/*
 * Lets the user pick a video through the system content chooser and copies it byte for byte into a
 * file from client.createVideoFile. obtainVideo launches the chooser and blocks in lock for up to
 * 500 seconds, while onActivityResult copies the content, sets result and calls unlock.
 * obtainVideo then reads result and globalResultCode to choose onVideo, onCancel or onError. It
 * needs an attached client and must run on a different thread from the one that delivers results.
 */
package io.summa;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class GalleryVideoSource extends ContextualVideoSource {

    private final int obtainTimeout = 500;
    private final int pickRequestId = 4;
    private final String tag = this.getClass().getSimpleName();

    private File result;

    private int globalResultCode = -2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == pickRequestId) {

            globalResultCode = resultCode;

            Log.v(tag, "Received activity result.");

            if (resultCode == Activity.RESULT_OK) {
                if (intent.getData() != null) {
                    try {
                        ContentResolver contentResolver = ((AppCompatActivity) client).getContentResolver();
                        File f = client.createVideoFile();
                        try (InputStream inputStream = contentResolver.openInputStream(intent.getData());
                             OutputStream output = new FileOutputStream(f)) {
                            byte[] buffer = new byte[1024];
                            int byteCount = 0;
                            // read returns -1 at the end of the stream, which ends the loop, and
                            // data moves in 1024-byte chunks so the video is never held in memory
                            // whole.
                            while ((byteCount = inputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, byteCount);
                            }
                            inputStream.close();
                            output.close();
                            // Set only after the full copy, so any exception leaves result null
                            // and the caller gets VIDEO_UNAVAILABLE_ERROR.
                            result = f;
                        }
                    } catch (Exception e) {
                        Log.e(tag, "Error: " + e);
                    }
                } else {
                    Log.e(tag, "Received null data.");
                }
            }
            unlock();
        }
    }

    @Override
    public void obtainVideo(VideoCallback videoCallback) throws IllegalStateException {
        if (videoCallback == null) {
            Log.d(tag, "VideoCallback can't be null.");
            return;
        }

        result = null;

        // Checked after the callback check, so a null callback returns quietly even when no client
        // is attached.
        if (client == null) {
            throw new IllegalStateException("Not attached to client. Please use ImageToolkit.");
        }

        String[] mimeTypes = getSupportedFileTypesAsArray();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // This replaces the ACTION_PICK given to the constructor, so the chooser offers
        // ACTION_GET_CONTENT limited to the MIME types set above.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((AppCompatActivity) client).startActivityForResult(Intent.createChooser(intent, "Select Video"), pickRequestId);

        final boolean lockWorked = lock(obtainTimeout);

        if (lockWorked) {
            if (result != null) {
                videoCallback.onVideo(result);
            } else {
                if (globalResultCode == Activity.RESULT_CANCELED) {
                    // Unlike the image path, onCancel here carries no cancel type.
                    videoCallback.onCancel();
                } else {
                    videoCallback.onError(MediaToolkit.ERROR.VIDEO_UNAVAILABLE_ERROR);
                }
                ((AppCompatActivity) client).finishActivity(pickRequestId);
            }
        } else {
            videoCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            ((AppCompatActivity) client).finishActivity(pickRequestId);
        }
    }
}
