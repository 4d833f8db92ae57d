/*
 * Callback pair reporting success or failure of adding several chat members.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

public interface AddChatMembersCallback {

    void onChatMembersAdded();

    void onChatMembersAddedError(GridError error);
}
