// Stand-in for org.webrtc.IceCandidate of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final String serverUrl;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this(sdpMid, sdpMLineIndex, sdp, "");
    }

    IceCandidate(String sdpMid, int sdpMLineIndex, String sdp, String serverUrl) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
        this.serverUrl = serverUrl;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IceCandidate)) {
            return false;
        }
        IceCandidate that = (IceCandidate) object;
        return sdpMLineIndex == that.sdpMLineIndex
                && (sdpMid == null ? that.sdpMid == null : sdpMid.equals(that.sdpMid))
                && (sdp == null ? that.sdp == null : sdp.equals(that.sdp));
    }

    @Override
    public int hashCode() {
        return (sdpMid + ":" + sdpMLineIndex + ":" + sdp).hashCode();
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp + ":" + serverUrl;
    }
}
