/*
 * Receives the outcome of the queued avatar store operations.
 */
package io.summa.coligo.grid.avatar;

public interface AvatarProviderCallback {
    void onSuccess(Avatar avatar);
    void onError();
}
