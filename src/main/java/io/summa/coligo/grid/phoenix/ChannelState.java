/*
 * Lifecycle states a channel moves through, starting at CLOSED.
 */
package io.summa.coligo.grid.phoenix;

public enum ChannelState {
    CLOSED, ERRORED, JOINED, JOINING
}
