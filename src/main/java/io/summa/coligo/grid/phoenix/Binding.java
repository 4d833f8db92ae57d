package io.summa.coligo.grid.phoenix;

/**
 * An event name of a channel and the callback bound to it.
 */
class Binding {

    private final String event;
    private final IMessageCallback callback;

    Binding(String event, IMessageCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    String getEvent() {
        return event;
    }

    IMessageCallback getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return "Binding{event='" + event + "'}";
    }
}
