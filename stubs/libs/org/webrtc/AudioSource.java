// Stand-in for org.webrtc.AudioSource of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

/**
 * A microphone source without capture: it keeps the constraints it was made with and whether it
 * is still live.
 */
public class AudioSource {

    public enum State {
        LIVE,
        ENDED
    }

    private final MediaConstraints constraints;
    private State state = State.LIVE;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    MediaConstraints constraints() {
        return constraints;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized void dispose() {
        state = State.ENDED;
    }
}
