/*
 * Diff operation over chat rooms: add holders, String keys, String-list values.
 */
package io.summa.coligo.grid.chatroom;

import io.summa.coligo.grid.mapper.DiffOperation;

import java.util.List;

public class DiffChatRoomOperation extends DiffOperation<ChatDiffOperationAddValueHolder, String, List<String>> {

}
