/*
 * Chat channel event with code 2, just above the shared ERROR and JOINED codes.
 */
package io.summa.coligo.grid.channel;

public final class ChatEvent extends ChannelEvent {
	public static final ChatEvent CHAT = new ChatEvent(2);

	private ChatEvent() {
	}
	
	private ChatEvent(int event) {
		super(event);
	}
}
