/*
 * Listener type that the builder attaches only to a stack's last channel.
 */
package io.summa.coligo.grid.channel;

public interface ChannelStackListener extends ChannelListener {

}
