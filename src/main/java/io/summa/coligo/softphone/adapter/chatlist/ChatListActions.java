/*
 * Names the actions a chat list row can forward to its provider.
 */
package io.summa.coligo.softphone.adapter.chatlist;

public enum ChatListActions {
	DEFAULT, CALL, LEAVE, MUTE, PROFILE, INFO, MEETING_INVITE
}
