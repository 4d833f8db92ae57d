// Stand-in for org.webrtc.AudioTrack of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    private final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
    }

    AudioSource source() {
        return source;
    }
}
