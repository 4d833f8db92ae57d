// Stand-in for org.webrtc.RtpReceiver of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

/**
 * Named by PeerConnection.Observer only; the stand-in engine receives no remote media.
 */
public class RtpReceiver {

    private final String id;

    RtpReceiver(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
