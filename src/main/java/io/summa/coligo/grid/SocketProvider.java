/*
 * Supplies a phoenix Socket through its single obtain method.
 */
package io.summa.coligo.grid;

import io.summa.coligo.grid.phoenix.Socket;

public interface SocketProvider {

    public Socket obtain();
}
