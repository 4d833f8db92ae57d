/*
 * Contract for registering and removing a PhoenixSocketListener with a socket manager.
 */
package io.summa.coligo.grid.socket;

public interface ISocketManager {

    void subscribe(PhoenixSocketListener socketListener);

    void unsubscribe(PhoenixSocketListener socketListener);

}
