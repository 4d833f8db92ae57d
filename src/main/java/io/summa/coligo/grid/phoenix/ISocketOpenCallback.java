/*
 * Single no-argument callback for a socket open notification.
 */
package io.summa.coligo.grid.phoenix;

public interface ISocketOpenCallback {
    void onOpen();
}
