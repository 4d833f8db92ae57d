/*
 * Adds no methods to ChannelListener; it only gives roster presence callbacks a type of their own.
 */
package io.summa.coligo.grid.presence;

import io.summa.coligo.grid.channel.ChannelListener;

public interface RosterPresenceListener extends ChannelListener {
}
