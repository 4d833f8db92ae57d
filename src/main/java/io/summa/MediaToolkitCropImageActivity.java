/*
 * Shows the image from PATH in a fixed square crop view. The crop button writes the result as a
 * full-quality JPEG to EXPORT_PATH on a background thread. The activity then finishes with
 * RESULT_OK and that path in the result data. Cancel, back or a crop-library error gives
 * RESULT_CANCELED. Missing paths or a failed write give REQUEST_CODE_CROP_ERROR. With IS_TEMPORARY
 * set, the source image is deleted as soon as cropping completes.
 */
package io.summa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.heapanalytics.android.internal.HeapInternal;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.summa.image.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class MediaToolkitCropImageActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * EXPORT_PATH is both an input extra and the key that carries the path back in the result
     * intent.
     */
    public static final String EXPORT_PATH = "export_path";
    public static final String IS_TEMPORARY = "isTemp";
    public static final String PATH = "path";

    /**
     * Used as the result code, not a request code, when the paths are missing or the export file
     * cannot be opened or written.
     */
    public static final int REQUEST_CODE_CROP_ERROR = 3;

    private String path, exportPath;
    private final String TAG = getClass().getSimpleName();
    /**
     * Read from IS_TEMPORARY and defaults to false, so the source file is kept unless the caller
     * asks otherwise.
     */
    private boolean temporary;
    /**
     * One background thread, so writing the JPEG stays off the main thread.
     */
    private final Executor executor;
    private CropImageView mCropImageView;

    public MediaToolkitCropImageActivity() {
        executor = TaskExecutor.getNewInstance(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        path = getIntent().getStringExtra(PATH);
        exportPath = getIntent().getStringExtra(EXPORT_PATH);

        // Both paths are required. The activity finishes before any layout wiring, so no listeners
        // or views are touched.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(exportPath)) {
            setResult(REQUEST_CODE_CROP_ERROR);
            finish();
            return;
        }

        Log.v(TAG, String.format("Params:\n[ %s ]\n[ %s ]", path, exportPath));

        temporary = getIntent().getBooleanExtra(IS_TEMPORARY, false);

        mCropImageView = findViewById(R.id.cropImageView);

        // Fixed ratio together with 1:1 below keeps every crop square.
        mCropImageView.setFixedAspectRatio(true);

        mCropImageView.setAutoZoomEnabled(true);

        mCropImageView.setAspectRatio(1, 1);
        mCropImageView
            .setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
                @Override
                public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                    // Runs before the error check, so a temporary source is deleted even when the
                    // crop fails.
                    if (temporary) {
                        File file = new File(path);
                        if (!file.delete()) {
                            Log.e(TAG, "Couldn't delete file: " + file.getAbsolutePath());
                        }
                    }

                    // A crop-library error is reported as a cancel, not as
                    // REQUEST_CODE_CROP_ERROR.
                    if (result.getError() != null) {
                        setResult(AppCompatActivity.RESULT_CANCELED);
                        finish();
                    } else {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                FileOutputStream fileOutputStream = null;
                                try {
                                    // Creates the file at exportPath, or overwrites any existing
                                    // content.
                                    fileOutputStream = new FileOutputStream(exportPath);
                                    // Quality 100 keeps the crop at full quality. MediaToolkit may
                                    // later recompress it at 50 if it is wider than maxWidth.
                                    if (!result.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100,
                                        fileOutputStream)) {
                                        Log.e(TAG, "Couldn't write cropped image: " + exportPath);
                                        setResult(REQUEST_CODE_CROP_ERROR);
                                        finish();
                                        return;
                                    }

                                    Intent data = new Intent();
                                    data.putExtra(EXPORT_PATH, exportPath);
                                    setResult(AppCompatActivity.RESULT_OK, data);
                                    finish();
                                } catch (FileNotFoundException e) {
                                    Log.e(TAG, "error: ", e);
                                    setResult(REQUEST_CODE_CROP_ERROR);
                                    finish();
                                } finally {
                                    // The stream is flushed and closed after the result is set. A
                                    // close failure is only logged and does not change the result.
                                    if (fileOutputStream != null) {
                                        try {
                                            fileOutputStream.flush();

                                            fileOutputStream.close();

                                        } catch (IOException e) {
                                            Log.e(TAG, "Error: ", e);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });

        findViewById(R.id.btnCancelCrop).setOnClickListener(this);
        findViewById(R.id.ivRotate).setOnClickListener(this);
        findViewById(R.id.btnCrop).setOnClickListener(this);

        // Loads the image asynchronously. The crop button works on whatever the view has loaded.
        Uri uri = Uri.fromFile(new File(path));
        mCropImageView.setImageUriAsync(uri);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(AppCompatActivity.RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
        int id = v.getId();

        if (id == R.id.btnCancelCrop) {
            setResult(AppCompatActivity.RESULT_CANCELED);
            finish();
        } else if (id == R.id.ivRotate) {
            // Each tap turns the image a further 90 degrees.
            mCropImageView.rotateImage(90);
        } else if (id == R.id.btnCrop) {
            // Returns at once. The cropped bitmap arrives through the listener set in onCreate.
            mCropImageView.getCroppedImageAsync();
        }
    }
}
