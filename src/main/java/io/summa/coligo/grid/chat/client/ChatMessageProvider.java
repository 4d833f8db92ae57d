/*
 * Keeps one in-memory list of chat messages as a singleton cache over the DataManager.FILESYSTEM
 * store. getChatMessagesLazy replaces the cache with one room's stored messages, sorted by
 * createdAt. syncChatMessages merges incoming messages into that cache by localId, patching known
 * ones and adding new ones, then writes both groups to storage. Syncing matches only against
 * whatever the cache holds at the time. The delete methods act on storage, while clearCache
 * empties the list.
 */
package io.summa.coligo.grid.chat.client;

import android.util.Log;

import androidx.sqlite.db.SimpleSQLiteQuery;

import io.summa.coligo.grid.chat.ChatMessage;
import io.summa.coligo.grid.database.DataManager;
import io.summa.coligo.grid.database.GridEntityDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum ChatMessageProvider implements IChatMessageProvider {
  INSTANCE;

  /**
   * A CopyOnWriteArrayList lets callers iterate while a sync adds to it.
   */
  private CopyOnWriteArrayList<ChatMessage> messages = new CopyOnWriteArrayList<>();

  @Override
  public CopyOnWriteArrayList<ChatMessage> getChatMessages() {
    return messages;
  }

  @Override
  public synchronized CopyOnWriteArrayList<ChatMessage> getChatMessagesLazy(String roomId) {
    messages = new CopyOnWriteArrayList<>();
    messages.addAll(getChatMessages(roomId));
    return messages;
  }

  private synchronized CopyOnWriteArrayList<ChatMessage> getChatMessages(String roomId) {
    // Matches rows whose stored strings contain the key followed by the id, e.g. room r1 gives the
    // pattern %room_id%r1%. That also matches other rooms' rows, so only messages whose room id
    // equals roomId are kept.
    String sql = "Select * FROM grid_entity_dto WHERE entity = '" + ChatMessage.CHAT_MESSAGE_DB
        + "' AND strings LIKE ?";
    SimpleSQLiteQuery query = new SimpleSQLiteQuery(sql,
        new Object[]{"%" + ChatMessage.DB_ROOM_ID + "%" + roomId + "%"});
    List<ChatMessage> fetchedMessages = new LinkedList<>();
    Collection<GridEntityDTO> dtoList = DataManager.FILESYSTEM.query(query);

    for (GridEntityDTO dto : dtoList) {
      ChatMessage newMsg = new ChatMessage();
      newMsg.populateWithData(dto);
      if (roomId.equals(newMsg.getRoomId())) {
        fetchedMessages.add(newMsg);
      }
    }

    // Sorted with ChatMessage.compareTo: oldest first, undated messages last.
    Collections.sort(fetchedMessages);
    return new CopyOnWriteArrayList<>(fetchedMessages);
  }

  @Override
  public synchronized ChatMessageSyncResult syncChatMessages(CopyOnWriteArrayList<ChatMessage> chatMessages) {
    List<ChatMessage> messagesToInsert = new ArrayList<>();
    List<ChatMessage> messagesToPatch = new ArrayList<>();

    for (ChatMessage msg : chatMessages) {
      if (messages.contains(msg)) {
        // Copies the incoming fields onto the cached instance. roomId, direction, state, progress
        // and fileDuration keep their cached values.
        ChatMessage previous = messages.get(messages.indexOf(msg));
        previous.setLocalId(msg.getLocalId());
        previous.setServerId(msg.getServerId());
        previous.setTo(msg.getTo());
        previous.setFromId(msg.getFromId());
        previous.setFlags(msg.getFlags());
        previous.setCreatedAt(msg.getCreatedAt());
        previous.setChatMessageData(msg.getChatMessageData());
        previous.setMessageType(msg.getMessageType());
        previous.setStatus(msg.getStatus());
        messagesToPatch.add(previous);
        // The patched old instance stays in the cache: storage knows it by its uuid, so a later
        // patch of the same message finds its row.
      } else {
        messagesToInsert.add(msg);
      }
    }

    // new messages go in front of the cache when they are older than its first entry
    if (messagesToInsert.size() > 0) {
      if (messages.size() > 0) {
        // Compares the cache's first entry with the batch's last. If the cache starts later than
        // the batch ends, the batch is an older page and goes in front. Example: the cache starts
        // at 10:00 and the batch ends at 09:30, so the batch is prepended; a batch ending at 10:05
        // is appended.
        if (messages.get(0).compareTo(messagesToInsert.get(messagesToInsert.size() - 1)) > 0) {
          messages.addAll(0, messagesToInsert);
        } else {
          messages.addAll(messagesToInsert);
        }
      } else {
        messages.addAll(messagesToInsert);
      }
    }

    // Success means storage reported exactly as many rows as were passed; the cache has already
    // changed whatever the outcome.
    boolean insertSuccess = DataManager.FILESYSTEM.insert(messagesToInsert) == messagesToInsert.size();
    boolean patchSuccess = DataManager.FILESYSTEM.update(messagesToPatch) == messagesToPatch.size();

    return new ChatMessageSyncResult(messagesToPatch, messagesToInsert, insertSuccess && patchSuccess);
  }

  @Override
  public boolean deleteChatMessages(String roomId) {
    // Reads the room's rows from storage, not from the cache, and leaves the cache's entries in
    // place.
    List<ChatMessage> messages = getChatMessages(roomId);
    return DataManager.FILESYSTEM.delete(messages) == messages.size();
  }

  @Override
  public int deleteAllChatMessages() {
    // Removes every stored chat_message_db row and returns how many went; the cache is not
    // touched.
    int deletedChatMessages = DataManager.FILESYSTEM.nuke(ChatMessage.CHAT_MESSAGE_DB);
    Log.d("ChatMessageProvider", "deletedAllChatMessages: " + deletedChatMessages);
    return deletedChatMessages;
  }

  @Override
  public void clearCache() {
    // Empties the current list in place, so any holder of this list sees it empty too.
    messages.clear();
  }
}
