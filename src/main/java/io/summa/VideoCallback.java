/*
 * Receives the outcome of one video request: file, cancel or error.
 */
package io.summa;

import java.io.File;

public interface VideoCallback {

    void onVideo(File _file);

    void onCancel();

    void onError(MediaToolkit.ERROR reason);


}
