package io.summa.coligo.grid.base;

/**
 * Custom callback interface for communication between components.
 */
public interface Callback {

    /**
     * Callback interface notifying that an operation was successfully completed.
     */
    void onSuccess();

    /**
     * Callback interface notifying that an arbitrary operation failed.
     */
    void onError();
}
