package io.summa.coligo.grid.channel;

/**
 * Profile event type that defines no constants, so no profile-specific event exists yet.
 */
public class ProfileEvent extends ChannelEvent{
    private ProfileEvent() {
    }

    private ProfileEvent(int event) {
        super(event);
    }
}
