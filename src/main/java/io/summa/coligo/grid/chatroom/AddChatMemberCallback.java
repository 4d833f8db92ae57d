/*
 * Callback pair reporting success or failure of adding one chat member.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.error.GridError;

public interface AddChatMemberCallback {

    void onChatMemberAdded();

    void onChatMemberAddedError(GridError error);
}
