/*
 * Receives the outcome of an image request: a file, a cancel reason or an error.
 */
package io.summa;

import java.io.File;

public interface ImageCallback {
    void onImage(File image);

    void onCancel(MediaToolkit.CANCEL cancelType);

    void onError(MediaToolkit.ERROR errorType);
}
