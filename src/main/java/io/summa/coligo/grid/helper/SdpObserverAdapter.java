package io.summa.coligo.grid.helper;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Adapter implementation of {@link SdpObserver} for projects who don't need to implement all methods from interface.
 */
public class SdpObserverAdapter implements SdpObserver {

    /**
     * All four callbacks do nothing. Subclasses override only what they need, and failures pass
     * silently unless the failure callbacks are overridden.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
