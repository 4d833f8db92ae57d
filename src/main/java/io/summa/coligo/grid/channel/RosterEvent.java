package io.summa.coligo.grid.channel;

/**
 * Roster channel event with code 2, equal by getEvent to the other channels' first events.
 */
public final class RosterEvent extends ChannelEvent {
	public static final RosterEvent ROSTER = new RosterEvent(2);

	private RosterEvent() {
	}
	
	private RosterEvent(int event) {
		super(event);
	}
}
