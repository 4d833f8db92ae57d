// Stand-in for org.webrtc.RtpSender of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

public class RtpSender {

    private final String id;
    private final MediaStreamTrack track;
    private final DtmfSender dtmfSender;

    RtpSender(String id, MediaStreamTrack track, PeerConnection peerConnection) {
        this.id = id;
        this.track = track;
        this.dtmfSender = MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? new DtmfSender(this, peerConnection) : null;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /**
     * The DTMF sender of an audio sender, the same one on every call; null for other kinds.
     */
    public DtmfSender dtmf() {
        return dtmfSender;
    }
}
