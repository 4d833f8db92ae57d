package io.summa;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class receives files from {@link MediaToolkit} using a content picker.
 */
public class ContentFileSource extends ContextualFileSource {
    /**
     * -2 matches neither RESULT_OK nor RESULT_CANCELED, marking that no result has arrived yet.
     */
    private int globalResultCode = -2;
    private File result;

    private final int obtainTimeout = 500;
    private final int pickRequestId = 5;
    private final String tag = getClass().getSimpleName();

    /**
     * Obtains a file of one of the supported types through a content picker.
     * <p>
     *
     * @param fileCallback in order to be notified about long running operation.
     */
    @Override
    public void obtainFile(FileCallback fileCallback) throws IllegalStateException {
        if (fileCallback == null) {
            Log.d(tag, "FileCallback can't be null.");
            return;
        }
        result = null;

        if (client == null)
            throw new IllegalStateException("Not attached to client. Please use ImageToolkit.");

        AppCompatActivity activity = (AppCompatActivity) client;

        Intent intent = new Intent();
        String[] types = getSupportedFileTypesAsArray();
        // The wildcard type plus EXTRA_MIME_TYPES limits the picker to the configured types.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // pickRequestId routes the picker's result back to onActivityResult.
        activity.startActivityForResult(Intent.createChooser(intent, "Select File"), pickRequestId);

        // Blocks until onActivityResult calls unlock(); a false return is treated as a timeout.
        if (lock(obtainTimeout)) {
            if (result == null) {
                if (globalResultCode == Activity.RESULT_CANCELED)
                    fileCallback.onCancel();
                else
                    fileCallback.onError(MediaToolkit.ERROR.FILE_UNAVAILABLE_ERROR);
                activity.finishActivity(pickRequestId);
            } else
                fileCallback.onFile(result);
        } else {
            fileCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            activity.finishActivity(pickRequestId);
        }
    }

    /**
     * Invocation of this method indicates that {@link Activity} of this {@link Contextual}
     * received result.
     * This method is called by a {@link MediaToolkitActivity} only.
     * <p>
     *
     * @param requestCode takes id of the received request.
     * @param resultCode  takes result code returned from the picker.
     * @param data        takes the uri of the selected file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == pickRequestId) {
            globalResultCode = resultCode;
            Log.v(tag, "Received activity result.");
            if (resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    try {
                        Uri uriFile = data.getData();
                        String fileNameWithExt = FileUtils.getFileNameWithExtension((AppCompatActivity) client, uriFile);

                        // Leaves result null, which obtainFile reports as FILE_UNAVAILABLE_ERROR.
                        if (null == fileNameWithExt){
                            Log.e(tag, "Error: File name could not be obtained.");
                        } else {
                            ContentResolver contentResolver = ((AppCompatActivity) client).getContentResolver();

                            // For example, "Photo.JPG" gives the name "photo" and the extension
                            // "jpg".
                            String fileName = FileUtils.getFileName(fileNameWithExt);
                            String fileExt = FileUtils.getFileExtension(fileNameWithExt);

                            File file = client.createFile(fileName, fileExt);
                            try (InputStream iStream = contentResolver.openInputStream(uriFile);
                                 OutputStream output = new FileOutputStream(file)) {
                                // Copies in 1024-byte chunks until read returns 0 or -1.
                                byte[] buffer = new byte[1024];
                                // If the resolver returns no stream, the new file stays empty but
                                // still becomes the result.
                                if (iStream != null) {
                                    int count;
                                    while ((count = iStream.read(buffer)) > 0) {
                                        output.write(buffer, 0, count);
                                    }
                                }
                                // Set only after the copy finishes; both streams are closed by
                                // try-with-resources.
                                result = file;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in lookup, creation or copying leaves result null.
                        Log.e(tag, "Error: " + e);
                    }
                } else {
                    Log.e(tag, "Received null data.");
                }
            }
            // Runs for every result of this request so the waiting obtainFile always wakes.
            unlock();
        }
    }
}
