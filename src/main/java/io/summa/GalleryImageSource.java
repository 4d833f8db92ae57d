/*
 * Lets the user pick a picture through the system content chooser and delivers it as a downsampled
 * JPEG file. obtainImage launches the chooser and then blocks in lock for up to 300 seconds.
 * Meanwhile onActivityResult, fed by the client, decodes the chosen content, writes the file into
 * result and calls unlock. After waking, obtainImage reads result and globalResultCode to choose
 * onImage, onCancel or onError, so it has to run on a different thread from the one that delivers
 * onActivityResult.
 */
package io.summa;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("WeakerAccess")
public class GalleryImageSource extends ContextualImageSource {

    /**
     * Upper bound in pixels for the longer side, used only to choose the downsampling factor in
     * resizeImageIfBig.
     */
    private static final int IMAGE_SIZE = 5000;

    private final int pickRequestId = 2;
    /**
     * Seconds, because Lockable.lock waits in TimeUnit.SECONDS, so the user gets up to five
     * minutes to choose.
     */
    private final int obtainTimeout = 300;
    private final String tag = this.getClass().getSimpleName();

    private File result;

    /**
     * -2 matches neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a missing result code falls
     * into the error branch.
     */
    private int globalResultCode = -2;

    @Override
    @SuppressWarnings("WeakerAccess")
    public void obtainImage(@NonNull ImageCallback imageCallback) {
        if (imageCallback == null) {
            Log.d(tag, "ImageCallback can't be null.");
            return;
        }

        // Cleared so that a file from an earlier call cannot be taken for this call's pick.
        result = null;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((AppCompatActivity) client).startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickRequestId);

        // True only when unlock signalled before the timeout; false means no result arrived in
        // time.
        final boolean lockWorked = lock(obtainTimeout);

        if (lockWorked) {
            if (result != null) {
                imageCallback.onImage(result);
            } else {
                // With no file, a closed chooser is reported as a cancel, while RESULT_OK followed
                // by a failed decode or write ends in the error branch.
                if (globalResultCode == Activity.RESULT_CANCELED) {
                    imageCallback.onCancel(MediaToolkit.CANCEL.IMAGE_SELECTED_CANCELED);
                } else {
                    imageCallback.onError(MediaToolkit.ERROR.IMAGE_UNAVAILABLE_ERROR);
                }
                ((AppCompatActivity) client).finishActivity(pickRequestId);
            }
        } else {
            // finishActivity closes the chooser if it is still open, so the user is not left in a
            // picker that nobody waits on.
            imageCallback.onError(MediaToolkit.ERROR.TIMEOUT_ERROR);
            ((AppCompatActivity) client).finishActivity(pickRequestId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == pickRequestId) {

            // Stored before any decoding so that obtainImage can tell a cancel from a failure even
            // when no file is produced.
            globalResultCode = resultCode;

            Log.v(tag, "Received activity result.");

            if (resultCode == Activity.RESULT_OK) {
                if (data.getData() != null) {
                    Bitmap bitmap = null;
                    try {
                        ContentResolver contentResolver = ((AppCompatActivity) client).getContentResolver();
                        // resizeImageIfBig opens the content twice; an IOException leaves bitmap
                        // null and skips the file step.
                        bitmap = resizeImageIfBig(data.getData(), contentResolver);
                    } catch (IOException e) {
                        Log.e(tag, "Error: " + e);
                    }

                    if (bitmap != null) {
                        FileOutputStream fileOutputStream = null;
                        File f = null;
                        //write the bytes in file
                        try {
                            f = client.createImageFile();
                            fileOutputStream = new FileOutputStream(f);
                            // JPEG at quality 50; if compress returns false the file is discarded,
                            // so result stays null.
                            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)) {
                                f = null;
                            }
                        } catch (Exception e) {
                            Log.e(tag, "Error: " + e);
                            f = null;
                        } finally {
                            try {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            } catch (IOException e) {
                                Log.e(tag, "Error: " + e);
                                // A failed close may leave bytes unflushed, so the file is dropped
                                // in that case too.
                                f = null;
                            }
                        }
                        // The pixels are freed once written, since the file, not the bitmap, is
                        // what reaches the callback.
                        bitmap.recycle();
                        if (f != null)
                            result = f;
                    }
                } else {
                    Log.e(tag, "Received null data.");
                }
            }
            // Runs for every result with this request code, success or not, so obtainImage wakes
            // as soon as the chooser closes.
            unlock();
        }
    }

    @SuppressWarnings("all")
    private static Bitmap resizeImageIfBig(Uri uri, @NonNull ContentResolver contentResolver) throws IOException {
        InputStream inputStream = contentResolver.openInputStream(uri);
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        boundsOptions.inDither = true;
        boundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; both stay -1
        // if the content cannot be decoded, which makes the method return null.
        BitmapFactory.decodeStream(inputStream, null, boundsOptions);
        if (inputStream != null) {
            inputStream.close();
        }
        if (boundsOptions.outWidth != -1 && boundsOptions.outHeight != -1) {
            int originalSize = (boundsOptions.outHeight > boundsOptions.outWidth) ? boundsOptions.outHeight : boundsOptions.outWidth;
            // Example: 12000x8000 gives originalSize 12000, ratio 2.4 and sample size 2, so it
            // decodes to 6000x4000. Any longer side up to 5000 gives ratio 1.0.
            double ratio = (originalSize > IMAGE_SIZE) ? originalSize / (double) IMAGE_SIZE : 1.0;
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            decodeOptions.inDither = true;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The first stream was used up by the bounds pass, so a fresh one is opened for the
            // real decode.
            inputStream = contentResolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            if (inputStream != null) {
                inputStream.close();
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Produces a power of two for inSampleSize by flooring and keeping the highest set bit, e.g.
     * 3.7 -> 3 -> 2 and 9.1 -> 9 -> 8. A ratio below 1 floors to 0 and becomes 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        return k;
    }
}
