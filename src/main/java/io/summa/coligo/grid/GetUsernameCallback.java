/*
 * Receives a username string through a single onGetUsername call.
 */
package io.summa.coligo.grid;

public interface GetUsernameCallback {
    void onGetUsername(final String username);
}
