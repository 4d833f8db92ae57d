/*
 * Contract for delivering an image through ImageCallback, to be called off the main thread.
 */
package io.summa;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

@SuppressWarnings("ALL")
interface ImageSource {
    @WorkerThread
    void obtainImage(@NonNull ImageCallback imageCallback) throws IllegalStateException;
}
