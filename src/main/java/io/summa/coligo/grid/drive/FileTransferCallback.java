/*
 * Per-transfer callback reporting progress, the resulting file and id, or an error.
 */
package io.summa.coligo.grid.drive;

import io.summa.coligo.grid.error.GridError;

import java.io.File;

public interface FileTransferCallback {
    void onSuccess(String fileId, File file);
    void onError(GridError gridError);
    void onProgress(int progress);
}
