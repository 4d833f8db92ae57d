/*
 * Callback pair for Sopho connecting, and disconnecting with a GridError.
 */
package io.summa.coligo.grid.sopho;

import io.summa.coligo.grid.error.GridError;

public interface SophoConnectionListener {

    void onSophoConnected();

    void onSophoDisconnected(GridError error);
}
