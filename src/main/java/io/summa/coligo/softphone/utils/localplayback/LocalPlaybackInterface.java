package io.summa.coligo.softphone.utils.localplayback;

/**
 * Interface representing local playback.
 */
public interface LocalPlaybackInterface {

    /**
     * Start/setup the playback.
     * Resources/listeners would be allocated by implementations.
     */
    void play(String mediaId);

    /**
     * Stop the playback. All resources can be de-allocated by implementations here.
     */
    void stop(boolean notifyListeners);

    /**
     * Set the latest playback state as determined by the caller.
     */
    void setState(int state);

    /**
     * Get the current [PlaybackStateCompat] state of playback.
     */
    int getState();

    /**
     * @return boolean indicating whether the player is playing or is supposed to be
     * playing when we gain audio focus.
     */
    boolean isPlaying();

    /**
     * @return pos The current playback position (in milliseconds)
     */
    int getCurrentStreamPosition();

    /**
     * @param pos The current playback position (in milliseconds)
     */
    void setCurrentStreamPosition(int pos);

    /**
     * @param pos The latest playback position.
     */
    void updateLastKnownStreamPostion(int pos);

    /**
     * @param mediaId The current media Id
     */
    void setCurrentMediaId(String mediaId);

    /**
     * @return mediaId The current media Id which is used as source for playback.
     */
    String getCurrentMediaId();

    /**
     * @param callback The callback for playback events.
     */
    void setCallback(LocalPlaybackCallback callback);

    /**
     * Add any additional information about the track you want to include here.
     * @param obj Object instance to be stored until the callback needs it. Any class is valid.
     */
    void setAdditionalInformation(Object obj);

    /**
     * Get the additional information about the track.
     * @return The instance of your object if you had set any before. Type inference is done on the
     * caller's side.
     */
    Object getAdditionalInformation();

    /**
     * Pauses playback. In LocalPlayback this also releases the player and gives up audio focus, so
     * a later play() prepares the source again and starts from the beginning instead of resuming.
     * The state is reported as paused even if nothing was playing.
     */
    void pause();
}
