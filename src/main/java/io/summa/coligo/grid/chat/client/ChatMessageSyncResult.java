/*
 * Holds the result of syncChatMessages: the cached messages that were patched, the new messages
 * that were added, and whether storage confirmed every write.
 */
package io.summa.coligo.grid.chat.client;

import io.summa.coligo.grid.chat.ChatMessage;

import java.util.List;

public class ChatMessageSyncResult {
    private List<ChatMessage> updated;
    private List<ChatMessage> added;
    /**
     * True only when both the insert count and the update count matched their list sizes.
     */
    private boolean success;

   public ChatMessageSyncResult(List<ChatMessage> updated, List<ChatMessage> added, boolean success) {
        this.updated = updated;
        this.added = added;
        this.success = success;
    }

    public List<ChatMessage> getUpdated() {
        return updated;
    }

    public void setUpdated(List<ChatMessage> updated) {
        this.updated = updated;
    }

    public List<ChatMessage> getAdded() {
        return added;
    }

    public void setAdded(List<ChatMessage> added) {
        this.added = added;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
