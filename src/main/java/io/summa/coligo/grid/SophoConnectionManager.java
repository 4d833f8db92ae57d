/*
 * Tracks whether the Sopho channel is connected, driven by ChannelStackListener callbacks. onJoin
 * moves it to CONNECTED and onError moves it to DISCONNECTED together with the error. Each change
 * builds a new SophoState, stores it first and then notifies public and then internal subscribers.
 * The constructor starts it as DISCONNECTED with a null error and notifies no one.
 */
package io.summa.coligo.grid;

import android.util.Log;

import io.summa.coligo.grid.channel.ChannelStackListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.phoenix.Envelope;
import io.summa.coligo.grid.sopho.ISophoConnectionManager;
import io.summa.coligo.grid.sopho.SophoConnectionListener;
import io.summa.coligo.grid.sopho.SophoState;

public class SophoConnectionManager extends GridConnectedManager<SophoConnectionListener, SophoConnectionManager.SophoStateEvent>
        implements ISophoConnectionManager, ChannelStackListener {

    private static final String tag = "SophoConnectionManager";

    public enum SophoStateEvent {
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * Set in the constructor and replaced on every change, so it is never null once the object
     * exists.
     */
    private SophoState sophoState;

    SophoConnectionManager() {
        // Sets the initial state. No subscribers can exist yet, so nobody is notified.
        setState(SophoStateEvent.DISCONNECTED, null);
    }

    @Override
    public void onError(GridError error) {
        Log.d(tag, "onError() called with: error = [" + error.toString() + "]");
        disconnected(error);
    }

    @Override
    public void onJoin(Envelope envelope) {
        connected();
    }

    private void connected() {
        setState(SophoStateEvent.CONNECTED, null);
        // The state is stored before listeners are called, so getSophoState inside a listener
        // already returns CONNECTED.
        notifyObservers(getSophoStateEvent());
        notifyInternalObservers(getSophoStateEvent());
    }

    private void disconnected(GridError error) {
        setState(SophoStateEvent.DISCONNECTED, error);
        // The error travels as data[0]. connected() passes no data, which is why the CONNECTED
        // branch below never reads data.
        notifyObservers(getSophoStateEvent(), error);
        notifyInternalObservers(getSophoStateEvent(), error);
    }

    private void setState(SophoStateEvent status, GridError error) {
        sophoState = new SophoState.SophoStateBuilder()
                .stateEvent(status)
                .error(error)
                .build();
    }

    @Override
    public SophoStateEvent getSophoStateEvent() {
        return sophoState.getStateEvent();
    }

    @Override
    public SophoState getSophoState() {
        return sophoState;
    }


    @Override
    protected void notifyObservers(final SophoStateEvent event, final Object... data) {

        for (final SophoConnectionListener listener : mSubscriberList) {

            switch (event) {
                case CONNECTED:
                    listener.onSophoConnected();
                    break;
                case DISCONNECTED:
                    // The cast takes the GridError passed by disconnected. onError has already
                    // called toString on it, so it is not null here.
                    listener.onSophoDisconnected((GridError) data[0]);
                    break;
            }
        }
    }

    @Override
    protected void notifyInternalObservers(final SophoStateEvent event, final Object... data) {
        for (final SophoConnectionListener listener : mSubscriberInternalList) {

            switch (event) {
                case CONNECTED:
                    listener.onSophoConnected();
                    break;
                case DISCONNECTED:
                    listener.onSophoDisconnected((GridError) data[0]);
                    break;
            }
        }
    }
}
