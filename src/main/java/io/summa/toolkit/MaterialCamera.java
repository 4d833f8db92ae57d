package io.summa.toolkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Starts the device's camera app to take a photo ({@link #stillShot()}) or record a video (the
 * default) into the file given by {@link #fullFileName(String)}. The file is handed to the camera
 * app as a content Uri of the "io.summa.image.fileprovider" FileProvider, and the result arrives
 * in the activity's onActivityResult with the request code given to {@link #start(int)}.
 */
public class MaterialCamera {

    private static final String FILE_PROVIDER_AUTHORITY = "io.summa.image.fileprovider";

    /**
     * Front camera hints that many camera apps honour; there is no standard extra for it.
     */
    private static final String EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING";
    private static final String EXTRA_LENS_FACING_FRONT = "android.intent.extras.LENS_FACING_FRONT";
    private static final String EXTRA_USE_FRONT_CAMERA = "android.intent.extra.USE_FRONT_CAMERA";

    private final String tag = MaterialCamera.class.getSimpleName();

    private final Activity activity;
    private String fileName;
    private boolean stillShot;
    private boolean frontFacing;
    private long maxFileSize;
    private int qualityProfile = CamcorderProfile.QUALITY_HIGH;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param fileName Absolute path of the file the camera app writes to.
     */
    public MaterialCamera fullFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public MaterialCamera stillShot() {
        this.stillShot = true;
        return this;
    }

    public MaterialCamera defaultToFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
        return this;
    }

    /**
     * @param maxFileSize Size limit of a video in bytes; 0 for none.
     */
    public MaterialCamera maxAllowedFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
        return this;
    }

    /**
     * @param qualityProfile A CamcorderProfile quality; QUALITY_LOW asks for low video quality,
     *                       anything else for high.
     */
    public MaterialCamera qualityProfile(int qualityProfile) {
        this.qualityProfile = qualityProfile;
        return this;
    }

    // The camera app has its own preview, retry, confirm and encoder settings, so the options
    // below have nothing to set in the capture intent.

    public MaterialCamera allowRetry(boolean allowRetry) {
        return this;
    }

    public MaterialCamera audioDisabled(boolean audioDisabled) {
        return this;
    }

    public MaterialCamera allowChangeCamera(boolean allowChangeCamera) {
        return this;
    }

    public MaterialCamera showPortraitWarning(boolean showPortraitWarning) {
        return this;
    }

    public MaterialCamera videoEncodingBitRate(int bitRate) {
        return this;
    }

    public MaterialCamera audioEncodingBitRate(int bitRate) {
        return this;
    }

    public MaterialCamera videoFrameRate(int frameRate) {
        return this;
    }

    public MaterialCamera videoPreferredHeight(int height) {
        return this;
    }

    public MaterialCamera autoSubmit(boolean autoSubmit) {
        return this;
    }

    public MaterialCamera labelConfirm(int labelRes) {
        return this;
    }

    /**
     * Starts the camera app from the activity's UI thread.
     *
     * @param requestCode The request code the result comes back with.
     * @throws IllegalStateException if no file name was given
     */
    public void start(final int requestCode) {
        if (fileName == null) {
            throw new IllegalStateException("No file name given");
        }
        final Intent intent = buildIntent();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException e) {
                    Log.e(tag, "No camera app found", e);
                }
            }
        });
    }

    private Intent buildIntent() {
        Uri output = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, new File(fileName));

        Intent intent = new Intent(stillShot ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The ClipData carries the Uri permission grant to the camera app.
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        if (frontFacing) {
            intent.putExtra(EXTRA_CAMERA_FACING, 1);
            intent.putExtra(EXTRA_LENS_FACING_FRONT, 1);
            intent.putExtra(EXTRA_USE_FRONT_CAMERA, true);
        }
        if (!stillShot) {
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, qualityProfile == CamcorderProfile.QUALITY_LOW ? 0 : 1);
            if (maxFileSize > 0) {
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxFileSize);
            }
        }
        return intent;
    }
}
