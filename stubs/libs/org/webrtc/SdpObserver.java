// Stand-in for org.webrtc.SdpObserver of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

/**
 * Receives the outcome of createOffer/createAnswer and setLocal/RemoteDescription, on the
 * factory's signaling thread.
 */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
