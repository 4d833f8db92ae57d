// Stand-in for org.webrtc.MediaStreamTrack of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

import android.util.Log;

/**
 * A track carries no media here; it keeps its id, kind and enabled flag (muting a track is
 * clearing the flag).
 */
public class MediaStreamTrack {

    public static final String AUDIO_TRACK_KIND = "audio";

    private final String tag = "MediaStreamTrack";
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public synchronized boolean enabled() {
        return enabled;
    }

    public synchronized boolean setEnabled(boolean enable) {
        if (disposed) {
            Log.e(tag, "setEnabled(" + enable + ") on disposed track " + id);
            return false;
        }
        enabled = enable;
        return true;
    }

    public synchronized boolean isDisposed() {
        return disposed;
    }

    public synchronized void dispose() {
        disposed = true;
    }

    @Override
    public String toString() {
        return kind + ":" + id + (enabled ? "" : " (disabled)");
    }
}
