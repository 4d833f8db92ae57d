// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (com.theartofdev.edmodo:android-image-cropper), which no registry serves.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image and crops it to a window centred in it: the largest window of the aspect ratio
 * (when fixed) that leaves the default 10% margin. There is no touch handle to move the window.
 * Loading and cropping run on a worker thread and report back on the main thread.
 */
public class CropImageView extends FrameLayout {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Uri originalUri;
        private final Exception error;
        private final Rect cropRect;
        private final int rotation;

        CropResult(Bitmap bitmap, Uri originalUri, Exception error, Rect cropRect, int rotation) {
            this.bitmap = bitmap;
            this.originalUri = originalUri;
            this.error = error;
            this.cropRect = cropRect;
            this.rotation = rotation;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        public Exception getError() {
            return error;
        }

        /**
         * The window in the coordinates of the image after rotation.
         */
        public Rect getCropRect() {
            return cropRect;
        }

        public int getRotation() {
            return rotation;
        }
    }

    private static final float INITIAL_CROP_WINDOW_PADDING_RATIO = 0.1f;

    private final String tag = "CropImageView";
    private final ImageView imageView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnCropImageCompleteListener onCropImageCompleteListener;
    private Bitmap originalBitmap;
    private Bitmap bitmap;
    private Uri imageUri;
    private int degreesRotated;
    private boolean fixAspectRatio;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private boolean autoZoomEnabled = true;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
    }

    public boolean isFixAspectRatio() {
        return fixAspectRatio;
    }

    /**
     * Also fixes the aspect ratio, as the library does.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fixAspectRatio = true;
    }

    /**
     * Kept for the library's API; without touch handles there is no zoom to follow the window.
     */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public boolean isAutoZoomEnabled() {
        return autoZoomEnabled;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotatedDegrees() {
        return degreesRotated;
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageUri = null;
        originalBitmap = bitmap;
        degreesRotated = 0;
        showBitmap(bitmap);
    }

    public void setImageUriAsync(final Uri uri) {
        imageUri = uri;
        runInBackground(() -> {
            Bitmap decoded = null;
            try (InputStream stream = getContext().getContentResolver().openInputStream(uri)) {
                // The stream is decoded at full size and its EXIF orientation is ignored; the
                // library samples large images down and turns them by their EXIF orientation.
                decoded = BitmapFactory.decodeStream(stream);
            } catch (IOException | RuntimeException e) {
                Log.e(tag, "Failed to load image " + uri, e);
            }
            final Bitmap loaded = decoded;
            mainHandler.post(() -> {
                if (!uri.equals(imageUri)) {
                    return;
                }
                if (loaded == null) {
                    // A failed load is only logged here; the library reports it to its set-image
                    // listener, which this stub lacks.
                    Log.e(tag, "Could not decode image " + uri);
                    return;
                }
                originalBitmap = loaded;
                degreesRotated = 0;
                showBitmap(loaded);
            });
        });
    }

    /**
     * Turns the image clockwise by the given degrees; the crop window is laid out again on the
     * turned image.
     */
    public void rotateImage(int degrees) {
        if (originalBitmap == null) {
            return;
        }
        degreesRotated = ((degreesRotated + degrees) % 360 + 360) % 360;
        if (degreesRotated == 0) {
            showBitmap(originalBitmap);
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degreesRotated);
        showBitmap(Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true));
    }

    /**
     * The crop window in the coordinates of the shown (rotated) image, or null with no image.
     */
    public Rect getCropRect() {
        // The window is worked out afresh from the shown, rotated bitmap; the library gives its
        // crop rect relative to the source bitmap before rotation.
        Bitmap shown = bitmap;
        if (shown == null) {
            return null;
        }
        int width = shown.getWidth();
        int height = shown.getHeight();
        float availableWidth = width * (1 - 2 * INITIAL_CROP_WINDOW_PADDING_RATIO);
        float availableHeight = height * (1 - 2 * INITIAL_CROP_WINDOW_PADDING_RATIO);
        float cropWidth = availableWidth;
        float cropHeight = availableHeight;
        if (fixAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            if (availableWidth / availableHeight > ratio) {
                cropWidth = availableHeight * ratio;
            } else {
                cropHeight = availableWidth / ratio;
            }
        }
        int cropW = Math.max(1, Math.round(cropWidth));
        int cropH = Math.max(1, Math.round(cropHeight));
        int left = (width - cropW) / 2;
        int top = (height - cropH) / 2;
        return new Rect(left, top, left + cropW, top + cropH);
    }

    /**
     * Crops on a worker thread; the listener gets the result on the main thread, with an error
     * when there is no image to crop.
     */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final Rect rect = getCropRect();
        final Uri uri = imageUri;
        final int rotation = degreesRotated;
        runInBackground(() -> {
            Bitmap cropped = null;
            Exception error = null;
            if (source == null) {
                error = new IllegalStateException("No image is set to crop.");
            } else {
                try {
                    cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
                } catch (RuntimeException | OutOfMemoryError e) {
                    error = e instanceof Exception ? (Exception) e : new RuntimeException(e);
                }
            }
            final CropResult result = new CropResult(cropped, uri, error, rect, rotation);
            mainHandler.post(() -> {
                // Without a listener the result is silently dropped here; the library throws
                // IllegalArgumentException when getCroppedImageAsync is called with no listener
                // set.
                OnCropImageCompleteListener listener = onCropImageCompleteListener;
                if (listener != null) {
                    listener.onCropImageComplete(CropImageView.this, result);
                }
            });
        });
    }

    private void runInBackground(Runnable work) {
        Thread thread = new Thread(work, tag);
        thread.setDaemon(true);
        thread.start();
    }

    private void showBitmap(Bitmap shown) {
        bitmap = shown;
        imageView.setImageBitmap(shown);
    }
}
