/*
 * Single no-argument callback for a socket closing notification.
 */
package io.summa.coligo.grid.phoenix;

public interface ISocketClosingCallback {
    void onClosing();
}
