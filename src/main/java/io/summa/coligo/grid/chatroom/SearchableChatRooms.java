/*
 * Marks chat rooms as searchable through the shared Searchable contract.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.search.Searchable;

public interface SearchableChatRooms extends Searchable<ChatRoom> {
}
