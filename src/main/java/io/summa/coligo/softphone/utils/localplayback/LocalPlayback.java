package io.summa.coligo.softphone.utils.localplayback;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.HashMap;

/**
 * An implementation of Playback that talks to Android's MediaPlayer.
 */
public class LocalPlayback implements LocalPlaybackInterface,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * Raw states kept in stateList use the PlaybackStateCompat values: 1 stopped, 2 paused, 3
     * playing, 6 buffering.
     */
    private static final String TAG = "LocalPlayback";

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    public final static float VOLUME_DUCK = 0.2f;
    // The volume we set the media player when we have audio focus.
    public final static float VOLUME_NORMAL = 1.0f;

    // we don't have audio focus, and can't duck (play at a low volume)
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    // we don't have focus, but can duck (play at a low volume)
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    // we have full audio focus
    private static final int AUDIO_FOCUSED = 2;

    private Context context;
    private boolean playOnFocusGain;
    private LocalPlaybackCallback callback;

    private MediaPlayer mediaPlayer;
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private AudioManager audioManager;
    private String currentMediaId;

    // Last known playback state per media id:
    private HashMap<String, Integer> stateList = new HashMap<>();

    private int state;

    private int currentPosition;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs this object; that
     * thread needs a Looper.
     */
    private Handler seekHandler = new Handler();
    private Runnable seekRunnable;

    private int currentSeekPosition = 0;

    private Object additionalInformation;

    public LocalPlayback(Context context) {
        this.playOnFocusGain = false;
        this.context = context;
        this.state = PlaybackStateCompat.STATE_NONE;

        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Progress is counted in 100 ms steps, not read from the player. Polling stops once
        // playback ends or the count reaches the duration, and the count resets to 0.
        this.seekRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run() called");
                if (mediaPlayer == null) return;
                if (callback != null) {
                    Log.d(TAG, "run() mediaPlayer.getCurrentPosition(): " + mediaPlayer.getCurrentPosition());
                    callback.onSeekProgress(currentSeekPosition += 100);
                }
                if (mediaPlayer.isPlaying() && currentSeekPosition < mediaPlayer.getDuration()) {
                    seekHandler.postDelayed(this, 100);
                } else {
                    currentSeekPosition = 0;
                    seekHandler.removeCallbacks(this);
                }
            }
        };
    }

    private static boolean permissionsAvailable(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * prepare == true only switches the callback. Otherwise, a recorded state of playing (3) stops
     * playback; stopped (1), paused (2) or buffering (6) start it. An unknown id is marked as
     * playing and started.
     */
    public void handlePlayback(String id, boolean prepare, LocalPlaybackCallback callback) {
        // Switching to another id pauses the old one, zeroes its progress and forgets its state,
        // so a later return to it starts fresh.
        if (!TextUtils.equals(id, currentMediaId)) {

            if (isPlaying()) {
                pause();
            }

            if (this.callback != null)
                this.callback.onSeekProgress(0);

            this.currentSeekPosition = 0;
            if (seekRunnable != null) seekHandler.removeCallbacks(seekRunnable);
            stateList.remove(currentMediaId);
        }

        setCallback(callback);

        if (prepare)
            return;

        // Unboxing here is safe because containsKey guarantees an entry. Any other stored value
        // does nothing.
        if (stateList.containsKey(id)) {
            if (stateList.get(id) == 3) {
                stop(false);
            } else if (stateList.get(id) == 1 || stateList.get(id) == 6 || stateList.get(id) == 2) {
                play(id);
            }
        } else {
            stateList.put(id, 3);
            play(id);
        }
    }

    @Override
    public void play(String id) {
        // Set before asking for focus so that configureMediaPlayerState starts playback. If focus
        // is not granted now, the flag stays set and playback starts when focus arrives.
        playOnFocusGain = true;
        tryToGetAudioFocus();

        boolean mediaChanged = !TextUtils.equals(id, this.currentMediaId);

        if (mediaChanged) {
            currentPosition = 0;
            this.currentMediaId = id;
        }

        // pause() releases the player, so after a pause this branch is usually skipped and the
        // source is prepared again, then sought to the paused position.
        if (state == PlaybackStateCompat.STATE_PAUSED
                && !mediaChanged && this.mediaPlayer != null) {
            configureMediaPlayerState();
        } else {
            boolean resume = state == PlaybackStateCompat.STATE_PAUSED && !mediaChanged;
            state = PlaybackStateCompat.STATE_STOPPED;

            // Use the media source "id" to get the content:
            try {
                createMediaPlayerIfNeeded();

                state = PlaybackStateCompat.STATE_BUFFERING;

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The media id is used directly as the data source path or URI.
                mediaPlayer.setDataSource(currentMediaId);
                // Synchronous prepare: this blocks the calling thread until the source is ready.
                // Only IOException is caught here.
                mediaPlayer.prepare();
                if (resume) {
                    mediaPlayer.seekTo(currentPosition);
                }
                configureMediaPlayerState();

                if (callback != null)
                    callback.onPlaybackStateChanged(state);
            } catch (IOException ex) {
                Log.e(TAG, "play: ", ex);
                playOnFocusGain = false;
                state = PlaybackStateCompat.STATE_STOPPED;
                stateList.put(currentMediaId, 1);
                giveUpAudioFocus();
                releaseResources();
                if (callback != null)
                    callback.onError(ex.getMessage());
            }
        }
    }

    @Override
    public void pause() {
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentPosition = mediaPlayer.getCurrentPosition();
            }
            // while paused, release the MediaPlayer and give up audio focus
            releaseResources();
            giveUpAudioFocus();
        }
        state = PlaybackStateCompat.STATE_PAUSED;
        stateList.put(getCurrentMediaId(), 2);

        if (callback != null)
            callback.onPlaybackStateChanged(state);
    }

    @Override
    public void stop(boolean notifyListeners) {
        state = PlaybackStateCompat.STATE_STOPPED;
        stateList.put(getCurrentMediaId(), 1);
        if (callback != null) {
            callback.onSeekProgress(0);
            callback.onPlaybackStateChanged(state);
        }
        if (seekRunnable != null) seekHandler.removeCallbacks(seekRunnable);
        currentSeekPosition = 0;

        // The position must be read before releaseResources() clears the player; afterwards the
        // stored value is returned.
        currentPosition = getCurrentStreamPosition();
        // Give up Audio focus
        giveUpAudioFocus();
        // Relax all resources
        releaseResources();
    }

    @Override
    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        // Also true while playback is requested but still waiting for audio focus.
        return playOnFocusGain || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public int getCurrentStreamPosition() {
        return mediaPlayer != null
                ? mediaPlayer.getCurrentPosition() : currentPosition;
    }

    @Override
    public void setCurrentStreamPosition(int pos) {
        this.currentPosition = pos;
    }

    @Override
    public void updateLastKnownStreamPostion(int pos) {
        if (mediaPlayer != null)
            currentPosition = mediaPlayer.getCurrentPosition();
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        this.currentMediaId = mediaId;
    }

    @Override
    public String getCurrentMediaId() {
        return currentMediaId;
    }

    @Override
    public void setCallback(LocalPlaybackCallback callback) {
        Log.d("ChatAdapter", "setCallback() called with: callback = [" + callback + "]");
        this.callback = callback;
    }

    @Override
    public void setAdditionalInformation(Object object) {
        additionalInformation = object;
    }

    @Override
    public Object getAdditionalInformation() {
        return additionalInformation;
    }

    /**
     * Called by AudioManager on audio focus changes. Implementation of
     * {@link AudioManager.OnAudioFocusChangeListener}
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AUDIO_FOCUSED;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            // If we are playing, we need to reset media player by calling configMediaPlayerState
            // with mAudioFocus properly set.
            if (state == PlaybackStateCompat.STATE_PLAYING && audioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
                // If we don't have audio focus and can't duck, we save the information that
                // we were playing, so that we can resume playback once we get the focus back.
                playOnFocusGain = true;
            }
        } else {
            Log.d(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }

        // When focus is lost without ducking, this call pauses the player and keeps it, so
        // playback can resume when focus returns.
        configureMediaPlayerState();
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        if (audioFocus != AUDIO_FOCUSED) {
            // If the request is refused, audioFocus stays at no-focus and
            // configureMediaPlayerState will not start the player.
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = AUDIO_FOCUSED;
            }
        }
    }

    /**
     * Give up the audio focus.
     */
    private void giveUpAudioFocus() {
        // The local flag is cleared only if the system confirms the abandon request.
        if (audioFocus == AUDIO_FOCUSED
                && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This
     * method starts/restarts the MediaPlayer respecting the current audio focus state. So if
     * we have focus, it will play normally; if we don't have focus, it will either pause the
     * MediaPlayer or set it to a low volume, depending on what is allowed by the
     * current focus settings. Does nothing if there is no MediaPlayer.
     */
    private void configureMediaPlayerState() {
        if (mediaPlayer == null) return;

        // With no focus and no ducking, playback is never started, only paused.
        if (audioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                mediaPlayer.pause();
                currentPosition = mediaPlayer.getCurrentPosition();
                state = PlaybackStateCompat.STATE_PAUSED;
                stateList.put(getCurrentMediaId(), 2);
            }
        } else {
            if (audioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                mediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK); // we'll be relatively quiet
            } else {
                mediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud again
            }

            // If we were playing when we lost focus, we need to resume playing.
            if (playOnFocusGain) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    state = PlaybackStateCompat.STATE_PLAYING;
                    stateList.put(getCurrentMediaId(), 3);
                }
                playOnFocusGain = false;
            }
        }

        if (callback != null)
            callback.onPlaybackStateChanged(state);

        if (callback != null) {
            if (mediaPlayer != null) {
                callback.onPlaybackReady(mediaPlayer.getDuration());
            }
            callback.onSeekProgress(0);
        }

        // Posted on every call, including when paused; the runnable stops itself on its first run
        // if nothing is playing.
        seekHandler.removeCallbacks(seekRunnable);
        seekHandler.postDelayed(seekRunnable, 100);
    }

    private void createMediaPlayerIfNeeded() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            // we want the media player to notify us when it's done playing
            // and when an error occurs:
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            // reset() returns an existing player to the idle state so setDataSource can be called
            // again.
            mediaPlayer.reset();
        }
    }

    /**
     * Releases the MediaPlayer used for playback.
     */
    private void releaseResources() {
        // stop and release the Media Player, if it's available
        if (mediaPlayer != null) {
            // Nulling the field makes every later null check treat the player as gone.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        configureMediaPlayerState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Marked stopped, so the next handlePlayback for this id plays it again.
        stateList.put(getCurrentMediaId(), 1);
        stop(false);
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (callback != null) {
            callback.onError("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Returning true also keeps MediaPlayer from calling onCompletion after the error.
        return true; // true indicates we handled the error
    }
}
