package io.summa.coligo.softphone.utils.localplayback;

/**
 * Callback to inform listeners of playback events.
 */
public interface LocalPlaybackCallback {
    /**
     * Position in milliseconds, advanced in 100 ms steps; 0 means reset.
     */
    void onSeekProgress(int position);
    void onPlaybackReady(int duration);
    void onPlaybackStateChanged(int state);
    void onCompletion();
    void onError(String error);
    void permissionsUnavailable();
}
