/*
 * Receives a channel error with its reason, which may be null.
 */
package io.summa.coligo.grid.phoenix;

public interface IErrorCallback {
    void onError(String reason);
}
