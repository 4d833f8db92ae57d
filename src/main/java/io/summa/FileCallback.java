package io.summa;

import java.io.File;

/**
 * Notifies when file obtained by "obtainFile" method.
 */
public interface FileCallback {
    /**
     * ContentFileSource calls exactly one of these three per obtainFile call.
     */
    void onFile(File file);

    void onError(MediaToolkit.ERROR error);

    void onCancel();
}
