package io.summa.coligo.grid.channel;

/**
 * Phonebook channel event whose code 2 matches ChatEvent.CHAT and RosterEvent.ROSTER.
 */
public final class PhonebookEvent extends ChannelEvent {
	public static final PhonebookEvent PHONEBOOK = new PhonebookEvent(2);

	private PhonebookEvent() {
	}
	
	private PhonebookEvent(int event) {
		super(event);
	}
}
