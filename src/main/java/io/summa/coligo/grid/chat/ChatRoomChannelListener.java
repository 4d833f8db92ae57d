package io.summa.coligo.grid.chat;

import io.summa.coligo.grid.phoenix.Envelope;

/**
 * Receives envelopes from a chat room channel, both new messages and status changes.
 */
public interface ChatRoomChannelListener {
  void onChatMessage(Envelope envelope);

  void onChatMessageStatus(Envelope envelope);
}
