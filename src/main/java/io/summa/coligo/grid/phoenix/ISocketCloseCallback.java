/*
 * Single no-argument callback for a socket close notification.
 */
package io.summa.coligo.grid.phoenix;

public interface ISocketCloseCallback {
    void onClose();
}
