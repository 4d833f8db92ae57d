package io.summa.coligo.grid.common.callback;

/**
 * Represent specified operation for every subscriber
 */
public interface CallbackOperation<T> {

    /**
     * Callbacks.doOnAll calls this once for each live subscriber.
     */
    public void perform(T item);
}
