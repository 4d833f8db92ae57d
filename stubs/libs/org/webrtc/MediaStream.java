// Stand-in for org.webrtc.MediaStream of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new ArrayList<>();

    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        if (audioTracks.contains(track)) {
            return false;
        }
        return audioTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public void dispose() {
        for (AudioTrack track : audioTracks) {
            track.dispose();
        }
        audioTracks.clear();
    }

    @Override
    public String toString() {
        // V is fixed at 0 here; the library counts its video tracks.
        return "[" + id + ":A=" + audioTracks.size() + ":V=0]";
    }
}
