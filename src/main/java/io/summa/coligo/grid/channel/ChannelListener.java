/*
 * Callbacks that GridChannel.handleEvent invokes: onJoin for a JOINED event and onError for an
 * ERROR event.
 */
package io.summa.coligo.grid.channel;

import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;

public interface ChannelListener {
  void onJoin(Envelope envelope);

  void onError(GridError error);
}
