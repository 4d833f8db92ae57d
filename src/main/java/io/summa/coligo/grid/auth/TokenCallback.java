/*
 * Delivers an access token on success or an error message.
 */
package io.summa.coligo.grid.auth;

public interface TokenCallback {
    void onSuccess(String accessToken);
    void onError(String message);
}
