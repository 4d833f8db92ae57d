package io.summa;

import android.content.Intent;

/**
 * This class shares similar state of {@link ImageSource} or {@link VideoSource} with
 * {@link MediaToolkitActivity}. Once constructed, all meta data can be set to the object before
 * it is attached to a {@link MediaToolkitActivity} using {@link MediaToolkit}.
 */
public abstract class Contextual extends Lockable {

    /**
     * Null until attachClient is called; the shown sources throw IllegalStateException when used
     * before that.
     */
    protected MediaToolkitActivity client;

    /**
     * Sources cast this client to Activity and AppCompatActivity when launching and finishing
     * requests.
     */
    protected void attachClient(MediaToolkitActivity client) {
        this.client = client;
    }

    /**
     * Invocation of this method indicates that {@link android.app.Activity} of this {@link Contextual}
     * received result.
     * This method is called by a {@link MediaToolkitActivity} only.
     * <p>
     *
     * @param requestCode takes id of the received request.
     * @param resultCode  takes result code returned from the camera application.
     * @param data        takes buffer of the image received from the camera application or file
     *                    selection.
     */
    protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
