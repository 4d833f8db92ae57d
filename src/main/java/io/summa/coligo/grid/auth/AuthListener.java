/*
 * Callbacks for connecting, connected and disconnected states and for errors as a GridError.
 */
package io.summa.coligo.grid.auth;

import io.summa.coligo.grid.error.GridError;

public interface AuthListener {

    void onConnecting();

    void onConnected();

    void onDisconnected();

    /**
     * @param gridError {@link GridError}
     */
    void onError(GridError gridError);

}
