// Stand-in for org.webrtc.DataChannel of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

/**
 * Named by PeerConnection.Observer only; the stand-in engine opens no data channels.
 */
public class DataChannel {

    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
