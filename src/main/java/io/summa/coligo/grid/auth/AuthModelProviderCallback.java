/*
 * Result handler for the provider's queued operations; a delete reports null.
 */
package io.summa.coligo.grid.auth;

public interface AuthModelProviderCallback {
    void onSuccess(AuthModel model);
    void onFailure();
}
