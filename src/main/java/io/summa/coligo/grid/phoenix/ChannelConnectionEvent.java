package io.summa.coligo.grid.phoenix;

/**
 * The Phoenix channel lifecycle events. Any other event name is a channel message.
 */
public enum ChannelConnectionEvent {
    CLOSE("phx_close"),
    ERROR("phx_error"),
    JOIN("phx_join"),
    REPLY("phx_reply"),
    LEAVE("phx_leave");

    private final String phxEvent;

    ChannelConnectionEvent(String phxEvent) {
        this.phxEvent = phxEvent;
    }

    public String getPhxEvent() {
        return phxEvent;
    }

    /**
     * Returns the lifecycle event with this wire name, or null when the name is a plain message.
     */
    public static ChannelConnectionEvent getEvent(String phxEvent) {
        for (ChannelConnectionEvent event : values()) {
            if (event.phxEvent.equals(phxEvent)) {
                return event;
            }
        }
        return null;
    }
}
