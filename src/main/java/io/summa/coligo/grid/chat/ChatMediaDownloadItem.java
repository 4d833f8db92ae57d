/*
 * Pairs a chat message with the callback that hears about its file transfer, so queued download
 * items can be matched by message.
 */
package io.summa.coligo.grid.chat;

import android.text.TextUtils;

import java.util.UUID;

public class ChatMediaDownloadItem {
    private ChatMessage message;
    private ChatFileTransferCallback callback;

    public ChatMediaDownloadItem(ChatMessage message, ChatFileTransferCallback callback) {
        this.message = message;
        this.callback = callback;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public ChatFileTransferCallback getCallback() {
        return callback;
    }

    /**
     * Items are equal when their messages share a localId, and the callback is ignored, so a
     * second request for the same message matches the queued one. Both messages and their localIds
     * must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass())
            return false;
        else
            return (((ChatMediaDownloadItem) obj).getMessage()).getLocalId().equals(getMessage().getLocalId());
    }

    /**
     * Hashes the localId parsed as a UUID, so a non-empty id must be a valid UUID string. A null
     * or empty id falls back to identity hashing.
     */
    @Override
    public int hashCode() {
        String uuid = message.getLocalId();
        if (uuid == null || TextUtils.isEmpty(uuid)) {
            return super.hashCode();
        }
        return UUID.fromString(uuid).hashCode();
    }
}
