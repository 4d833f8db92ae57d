/*
 * Picks an image, video or arbitrary file through interchangeable sources and hands the result to
 * the caller's callback. The chained setters configure the toolkit first. Each obtain method then
 * queues a task on a one-thread executor, so requests run in the order they were made. That task
 * attaches the host activity to the chosen source and starts the request. An image can be sent
 * through the crop step and then downscaled to maxWidth, and each intermediate file is deleted
 * once a newer one replaces it. The host must pass its activity results to onActivityResult so the
 * sources and the crop step receive them.
 */
package io.summa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public class MediaToolkit extends Lockable {

    public static final String FILE_PROVIDER_AUTHORITY = "io.summa.image.fileprovider";

    /**
     * Built with one core thread and an unbounded queue, so an image, video or file request waits
     * until the previous task has returned.
     */
    private final Executor executor;


    /**
     * Attached to every source and to imageCrop when each request starts. It also creates the
     * output file for a resized image.
     */
    private final MediaToolkitActivity client;

    // region Configuration



    private ImageCrop imageCrop;
    /**
     * Defaults to a camera source. videoSource and fileSource have no default, and their obtain
     * methods call them without a null check, so set them first.
     */
    private ContextualImageSource source;
    private ContextualVideoSource videoSource;
    private ContextualFileSource fileSource;
    /**
     * Starts empty and is passed only to the video and file sources, never to the image source.
     */
    private Set<String> supportedFileTypes;

    /**
     * Zero or negative turns resizing off. With 1024, an image 4000 pixels wide is scaled down to
     * 1024, and one 800 wide is left unchanged.
     */
    private int maxWidth;
    /**
     * When true, the picked image goes through imageCrop before any resize. When false, it goes
     * straight to the resize check.
     */
    private boolean crop;

    private final String tag;

    // endregion

    public MediaToolkit(MediaToolkitActivity client) {
        this.client = client;
        // Registers this instance with the host before the other fields are set up.
        this.client.setToolkit(this);

        this.imageCrop = new ImageCrop();

        tag = this.getClass().getSimpleName();

        this.source = new CameraImageSource();
        this.supportedFileTypes = new HashSet<>();

        executor = TaskExecutor.getNewInstance(1);
    }

    /**
     * Each chained setter stores its value and returns this. A new value is only read when the
     * next queued request runs.
     */
    public MediaToolkit source(ContextualImageSource source) {
        this.source = source;

        return this;
    }

    public MediaToolkit videoSource(ContextualVideoSource videoSource) {
        this.videoSource = videoSource;

        return this;
    }


    public MediaToolkit fileSource(ContextualFileSource fileSource) {
        this.fileSource = fileSource;

        return this;
    }

    public MediaToolkit maxWidth(int width) {
        maxWidth = width;

        return this;
    }

    public MediaToolkit crop(boolean crop) {
        this.crop = crop;

        return this;
    }

    public MediaToolkit supportedFileTypes(Set<String> fileTypes){
        this.supportedFileTypes = fileTypes;

        return this;
    }

    /**
     * A null callback is logged and dropped with no request queued. Otherwise the flow is: source
     * result, optional crop, optional resize, then exactly one of onImage, onCancel or onError on
     * the caller's callback.
     */
    public void obtainImage(final ImageCallback callback) {
        if (callback == null) {
            Log.d(tag, "ImageCallback can't be null.");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Attaching on every run lets a source swapped in with source() work without any
                // extra setup.
                source.attachClient(client);
                imageCrop.attachClient(client);

                source.obtainImage(new ImageCallback() {
                    @Override
                    public void onImage(final File pickedFile) {
                        if (pickedFile != null) {
                            Log.v(tag, "Image: " + pickedFile.getAbsolutePath());
                        } else {
                            // Returns without notifying the caller's callback, so the request ends
                            // silently.
                            Log.e(tag, "Image is null [1].");
                            return;
                        }

                        if (crop) {
                            try {
                                imageCrop.crop(pickedFile, new ImageCallback() {
                                    @Override
                                    public void onImage(File croppedFile) {
                                        // The crop produced a separate file, so the picked
                                        // original is removed first. On cancel it is kept, because
                                        // onCancel deletes nothing.
                                        delete(pickedFile);

                                        // Runs on whatever thread imageCrop uses to deliver its
                                        // result, not necessarily on the executor.
                                        File file = handleImageResize(croppedFile);
                                        if (file != null) {
                                            callback.onImage(file);
                                        } else {
                                            Log.e(tag, "Image is null [3].");
                                            callback.onError(ERROR.IMAGE_UNAVAILABLE_ERROR);
                                        }
                                    }

                                    @Override
                                    public void onCancel(CANCEL reason) {
                                        callback.onCancel(reason);
                                    }

                                    @Override
                                    public void onError(ERROR reason) {
                                        // On a crop error the picked file is deleted before the
                                        // error is passed on unchanged.
                                        delete(pickedFile);
                                        callback.onError(reason);
                                    }
                                });
                            } catch (Exception e) {
                                // Only catches exceptions thrown synchronously by crop(), not
                                // errors reported later through its callback.
                                Log.e(tag, "Error cropping the image: " + e);
                                callback.onError(ERROR.CROPPING_ERROR);
                            }
                        } else {
                            File file = handleImageResize(pickedFile);
                            if (file != null) {
                                callback.onImage(file);
                            } else {
                                Log.e(tag, "Image is null [2].");
                                callback.onError(ERROR.IMAGE_UNAVAILABLE_ERROR);
                            }
                        }
                    }

                    @Override
                    public void onCancel(CANCEL reason) {
                        callback.onCancel(reason);
                    }

                    @Override
                    public void onError(ERROR reason) {
                        callback.onError(reason);
                    }
                });
            }
        });
    }

    /**
     * A video gets no crop or resize. A null file becomes VIDEO_UNAVAILABLE_ERROR, and cancel and
     * error pass straight through.
     */
    public void obtainVideo(final VideoCallback callback) {
        if (callback == null) {
            Log.d(tag, "VideoCallback can't be null.");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                videoSource.attachClient(client);
                // The type filter is applied before obtainVideo starts, so a filter changed later
                // only affects later requests.
                videoSource.setSupportedFileTypes(supportedFileTypes);

                videoSource.obtainVideo(new VideoCallback() {
                    @Override
                    public void onVideo(final File file) {
                        if (file != null) {
                            Log.v(tag, "Video: " + file.getAbsolutePath());
                            callback.onVideo(file);
                        } else {
                            Log.e(tag, "Video is null.");
                            callback.onError(ERROR.VIDEO_UNAVAILABLE_ERROR);
                        }
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(ERROR reason) {
                        callback.onError(reason);
                    }
                });
            }
        });

    }


    /**
     * Works like obtainVideo, but a null file is reported as FILE_UNAVAILABLE_ERROR.
     */
    public void obtainFile(final FileCallback callback) {
        if (callback == null) {
            Log.d(tag, "FileCallback can't be null.");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                fileSource.attachClient(client);
                fileSource.setSupportedFileTypes(supportedFileTypes);

                fileSource.obtainFile(new FileCallback() {
                    @Override
                    public void onFile(File file) {
                        if (file != null) {
                            Log.v(tag, "File: " + file.getAbsolutePath());
                            callback.onFile(file);
                        } else {
                            Log.e(tag, "File is null.");
                            callback.onError(ERROR.FILE_UNAVAILABLE_ERROR);
                        }
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(ERROR reason) {
                        callback.onError(reason);
                    }
                });
            }
        });
    }


    /**
     * Only the image bounds are decoded to read the width. Resizing happens only when maxWidth is
     * positive and smaller than that width, and then the input file is deleted. A null return
     * means the resize failed, and callers report IMAGE_UNAVAILABLE_ERROR.
     */
    private File handleImageResize(File file) {
        int width = getWidth(file);
        Log.v(tag, "Image width: " + width);

        if (maxWidth > 0 && maxWidth < width) {
            File resizedFile = resize(file);
            delete(file);
            return resizedFile;
        }

        return file;
    }

    /**
     * Forwards the same result to every configured component. Nothing is filtered by requestCode
     * here, so each component decides whether the result is its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (source != null) {
            source.onActivityResult(requestCode, resultCode, data);
        }

        if (imageCrop != null) {
            imageCrop.onActivityResult(requestCode, resultCode, data);
        }

        if (videoSource != null) {
            videoSource.onActivityResult(requestCode, resultCode, data);
        }

        if (fileSource!= null) {
            fileSource.onActivityResult(requestCode, resultCode, data);
        }
    }

    private int getWidth(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the dimensions into options, without allocating pixel memory.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        return options.outWidth;
    }

    /**
     * Decodes the full bitmap and scales it to exactly maxWidth, keeping the aspect ratio. It
     * writes a JPEG at quality 50 and returns the new file, or null on failure.
     */
    private File resize(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),
            new BitmapFactory.Options());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int newWidth = maxWidth;
        // Height follows the aspect ratio. For 4000x3000 with maxWidth 1000, newHeight =
        // round(1000 × 0.75) = 750.
        int newHeight = Math.round(newWidth * ((float) height / width));

        // In the same example both scale factors are 0.25. The vertical factor uses the rounded
        // height, so the output is exactly newWidth by newHeight.
        float scaleWidth = ((float) newWidth) / width;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, (float) newHeight / height);


        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, width, height, matrix, false);

        FileOutputStream fileOutputStream = null;

        File resizedFile = null;

        try {
            resizedFile = client.createImageFile();
            fileOutputStream = new FileOutputStream(resizedFile);

            // write the compressed bitmap at the destination specified by filename.
            if (!resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)) {
                // compress() returns false instead of throwing, so this turns a failure into the
                // same cleanup path as an IOException.
                throw new IOException("Bitmap compression failed");
            }

        } catch (Exception e) {
            Log.e(tag, "Error: " + e);
            // Any failure removes the partly written file, so the caller never gets a truncated
            // image.
            if (resizedFile != null) {
                delete(resizedFile);
                resizedFile = null;
            }

        } finally {
            // A failed close can leave the JPEG incomplete, so the file is discarded here too.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(tag, "resize: ", e);
                if (resizedFile != null) {
                    delete(resizedFile);
                    resizedFile = null;
                }
            }
        }

        // Neither bitmap is used after the write, so both release their pixel memory before
        // returning.
        bitmap.recycle();

        resizedBitmap.recycle();

        return resizedFile;
    }

    /**
     * A missing file or a failed deletion is only logged, never thrown, so cleanup cannot
     * interrupt the callback flow.
     */
    private void delete(File file) {
        if (file.exists()) {
            if (file.delete()) {
                Log.d(tag, "File removal ok: " + file.getAbsolutePath());
            } else {
                Log.w(tag, "File removal failed: " + file.getAbsolutePath());
            }
        } else {
            Log.v(tag, "File removal ignore: " + file.getAbsolutePath());
        }
    }

    /**
     * Passed to onError. This class produces only CROPPING_ERROR, IMAGE_UNAVAILABLE_ERROR,
     * VIDEO_UNAVAILABLE_ERROR and FILE_UNAVAILABLE_ERROR itself. It forwards the others from
     * sources.
     */
    public enum ERROR {
        TIMEOUT_ERROR,
        CROPPING_ERROR,
        IMAGE_UNAVAILABLE_ERROR,
        VIDEO_UNAVAILABLE_ERROR,
        AUDIO_UNAVAILABLE_ERROR,
        FILE_UNAVAILABLE_ERROR,
        UNKNOWN_ERROR
    }

    /**
     * MediaToolkit never creates these itself; it only passes on reasons reported by the image
     * source and the crop step.
     */
    public enum CANCEL {
        CROP_ACTION_CANCELED,
        IMAGE_SELECTED_CANCELED
    }

}
