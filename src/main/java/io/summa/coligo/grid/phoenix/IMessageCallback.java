/*
 * Receives the envelope for an event that a channel binding matched.
 */
package io.summa.coligo.grid.phoenix;

public interface IMessageCallback {
    void onMessage(Envelope envelope);
}
