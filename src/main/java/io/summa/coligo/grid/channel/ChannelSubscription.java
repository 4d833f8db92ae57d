/*
 * Contract for adding and removing a ChannelListener; GridChannel declares it.
 */
package io.summa.coligo.grid.channel;

interface ChannelSubscription {
  void subscribe(ChannelListener listener);

  void unsubscribe(ChannelListener listener);
}
