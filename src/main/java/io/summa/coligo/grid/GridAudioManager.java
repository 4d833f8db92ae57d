/*
 * A single enum instance controls call audio. Ringing and busy tones are raw resources played in a
 * loop through one reused MediaPlayer, with that work queued on an executor. The class also
 * requests transient audio focus and switches the audio mode, speakerphone, microphone mute and
 * Bluetooth SCO. initialize must run first, because nearly every other method uses audioManager,
 * audioAttributes or bluetoothStateManager. start saves the current speaker, mute, SCO and mode
 * settings before switching to communication mode, and stop restores them. currentTrack,
 * stopTimestamp and audioFocused are atomics read and written both by caller threads and by the
 * queued tasks.
 */
package io.summa.coligo.grid;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.summa.coligo.grid.concurrency.TaskExecutor;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The type Grid audio manager.
 */
public enum GridAudioManager implements GridAudioManagement, AudioManager.OnAudioFocusChangeListener, BluetoothStateManager.BluetoothStateListener {
    INSTANCE;

    private final String tag = GridAudioManager.class.getSimpleName();

    /**
     * trackNone marks "nothing playing"; the other two are raw resource ids, and currentTrack
     * holds one of these three values.
     */
    private final int trackNone = 0;
    private final int trackBusy = R.raw.busy;
    private final int trackRinging = R.raw.ringing;

    /**
     * Audio mode captured by start and put back by stop.
     */
    private final AtomicInteger savedMode = new AtomicInteger();

    /**
     * Wall-clock time in milliseconds of the last doStopRinging; isCancelled drops play requests
     * that run within 1000 ms of it.
     */
    private final AtomicLong stopTimestamp = new AtomicLong();
    private final AtomicInteger currentTrack = new AtomicInteger();
    /**
     * Set once a focus request is granted, so focus is not requested again; cleared by stop and by
     * every doStopRinging.
     */
    private final AtomicBoolean audioFocused = new AtomicBoolean();

    /**
     * Holds the single MediaPlayer, or null after doStopRinging has released it.
     */
    private AtomicReference<MediaPlayer> playerReference = new AtomicReference<>();
    private final Executor executor = TaskExecutor.getNewInstance(5);

    /**
     * Speaker, SCO and mute states captured by start and restored by stop.
     */
    private final AtomicBoolean savedIsBluetoothOn = new AtomicBoolean();
    private final AtomicBoolean savedIsSpeakerPhoneOn = new AtomicBoolean();
    private final AtomicBoolean savedIsMicrophoneMute = new AtomicBoolean();

    private AudioManager audioManager;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest audioFocusRequest;
    private Context context;

    private BluetoothStateManager bluetoothStateManager;

    @Override
    public synchronized void initialize(Context context) throws IllegalStateException {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new IllegalStateException("Could not obtain audio manager");
        }
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                .build();
        // On API 26 and later, focus uses an AudioFocusRequest whose change callbacks run on the
        // main looper. On older releases audioFocusRequest stays null and requestAudioFocus uses
        // the legacy overload.
        if (isOreoOrAbove()) {
            final Handler handler = new Handler(Looper.getMainLooper());
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(this, handler)
                    .build();
        }
        // Passing this registers onBluetoothStateChanged as the availability callback.
        bluetoothStateManager = new BluetoothStateManager(this.context, this);
        Log.i(tag, "Grid audio manager is initialized");
    }

    /**
     * Start ringing.
     */
    @Override
    public synchronized void startRinging() {
        // The ringing track loops until stopRinging or another stop; nothing here ends it on a
        // timer.
        playSound(trackRinging);
    }

    /**
     * A repeat request while the busy tone is current is ignored; otherwise the busy tone plays
     * and stops itself after 4 seconds.
     */
    public synchronized void playBusySound() {
        if (currentTrack.get() != trackBusy) {
            playSoundFor(trackBusy);
        } else {
            Log.w(tag, "Already playing busy tone");

        }
    }

    /**
     * Stop ringing.
     */
    @Override
    public synchronized void stopRinging() {
        // The stop is queued behind any pending play task. It skips the busy tone, which ends only
        // through its own 4-second timer. For example, stopRinging during a busy tone does
        // nothing, and the tone still ends 4 s after it started.
        executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        Log.v(tag, "Ringing: stopRinging()");
                        if (currentTrack.get() != trackBusy) {
                            doStopRinging();
                        }
                    }
                }
        );
    }


    /**
     * Sets microphone mute.
     *
     * @param mute the mute
     */
    @Override
    public synchronized void setMicrophoneMute(boolean mute) {
        if (audioManager.isMicrophoneMute() == mute) return;
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Sets speakerphone on.
     *
     * @param on the on
     */
    @Override
    public synchronized void setSpeakerphoneOn(boolean on) {
        // Returns early when the state already matches. Otherwise Bluetooth is switched before the
        // speaker. For example, with wantsConnection true, on=false calls setBluetoothOn(true),
        // and on=true calls setBluetoothOn(false).
        boolean isOn = audioManager.isSpeakerphoneOn();
        Log.d(tag, "setSpeakerphoneOn() called with: on = [" + on + "]" + " + was ON - " + isOn);

        if (isOn == on) return;
        //When Speakerphone enables we switch off the bluetooth
        //Otherwise bluetooth follows whether a connection is wanted
        if (bluetoothStateManager != null)
            setBluetoothOn(bluetoothStateManager.wantsConnection() && !on);
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Start.
     */
    @Override
    public synchronized void start() {
        Log.v(tag, "start() called");
        Log.v(tag, "isSpeakerphoneOn() - " + audioManager.isSpeakerphoneOn());
        Log.v(tag, "isMicrophoneMute() - " + audioManager.isMicrophoneMute());
        Log.v(tag, "isBluetoothScoOn() - " + audioManager.isBluetoothScoOn());

        // State is saved before anything is changed, so stop can restore what was in place before
        // the call.
        savedIsSpeakerPhoneOn.set(audioManager.isSpeakerphoneOn());
        savedIsMicrophoneMute.set(audioManager.isMicrophoneMute());
        savedIsBluetoothOn.set(audioManager.isBluetoothScoOn());
        savedMode.set(audioManager.getMode());

        requestAudioFocus();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // Calls the AudioManager directly, not this class's setSpeakerphoneOn, so Bluetooth SCO is
        // left untouched here.
        audioManager.setSpeakerphoneOn(false);

        bluetoothStateManager.setWantsConnection(true);
    }

    /**
     * Stop.
     */
    @Override
    public synchronized void stop() {
        // Goes through this class's setters so unchanged values skip the system calls. Speaker is
        // restored before SCO because setSpeakerphoneOn may toggle SCO itself, and the saved SCO
        // state must be the one that remains.
        setSpeakerphoneOn(savedIsSpeakerPhoneOn.get());
        setMicrophoneMute(savedIsMicrophoneMute.get());
        setBluetoothOn(savedIsBluetoothOn.get());

        // Focus is abandoned through the same API that requestAudioFocus used on this release.
        if (isOreoOrAbove()) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }

        audioManager.setMode(savedMode.get());
        audioFocused.set(false);
        bluetoothStateManager.setWantsConnection(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; playback, mode and routing are left as they are.
        Log.v(tag, "Audio focus changed to: " + focusChange);
    }

    @Override
    public void onBluetoothStateChanged(boolean isAvailable) {
        String string = String.format("onBluetoothStateChanged() called with: isAvailable = [ %b ]", isAvailable);
        Log.d(tag, string);
    }

    @Override
    public boolean isBluetoothDeviceAvailableForAudio() {
        // Returns false before initialize has created the Bluetooth state manager.
        if (bluetoothStateManager == null) return false;

        return bluetoothStateManager.isBluetoothAvailable();
    }

    private synchronized void playSound(final int track) {
        Log.v(tag, "Ringing: playSound(): " + track);
        playSound(track, null);
    }

    /**
     * Plays the track, then runs a callback on the executor thread that sleeps 4000 ms and stops
     * playback. An interrupt stops it early. On the main thread the callback refuses to sleep and
     * returns, so the sound keeps looping.
     */
    private synchronized void playSoundFor(final int track) {
        playSound(track, new Runnable() {
            @Override
            public void run() {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    Log.e(tag, "Can't execute on main thread");
                    return;
                }
                try {
                    Thread.sleep(4000);
                    doStopRinging();
                } catch (InterruptedException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                    doStopRinging();
                }
            }
        });
    }

    /**
     * Play a given sound
     */

    private synchronized void playSound(final int track, final Runnable callback) {

            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.v(tag, "Ringing: playSound()");
                            if (isCancelled()) {
                                Log.w(tag, "Ringing: Cancelled");
                                return;
                            }
                            if (currentTrack.get() == trackNone) {
                                doStopRinging();
                                Log.d(tag, "Ringing: Setting the track: " + track);
                                currentTrack.set(track);
                            } else if (currentTrack.get() == track) {
                                Log.w(tag, "Ringing: Already playing track: " + track);
                                return;
                            }

                            Resources resources = context.getResources();
                            try {
                                AssetFileDescriptor afd = resources.openRawResourceFd(track);
                                requestAudioFocus();
                                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                                if (afd == null) {
                                    Log.e(tag, "Null asset file descriptor");
                                    return;
                                }

                                Log.d(tag, "Ringing: playSound()");

                                // The player is reused when one exists; reset returns it to the
                                // idle state so a new data source can be set. A new one is created
                                // after doStopRinging has released the old one.
                                MediaPlayer localPlayer = playerReference.get();
                                if (localPlayer == null) {
                                    localPlayer = new MediaPlayer();
                                    playerReference.set(localPlayer);
                                } else {
                                    localPlayer.reset();
                                }

                                try {
                                    localPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                } finally {
                                    // Closed in finally whether or not setDataSource succeeds; the
                                    // player needs the descriptor only during that call.
                                    afd.close();
                                }
                                localPlayer.setAudioAttributes(audioAttributes);
                                localPlayer.setLooping(true);

                                // prepare is synchronous and blocks the executor thread until the
                                // resource is ready.
                                localPlayer.prepare();
                                localPlayer.start();
                                Log.d(tag, "Ringing: playSound() done");

                                // After playback starts, output is taken off the speaker and
                                // Bluetooth is flagged as wanted.
                                setSpeakerphoneOn(false);
                                bluetoothStateManager.setWantsConnection(true);
                                // The callback runs on the same executor thread, after playback
                                // has started.
                                if (callback != null) {
                                    callback.run();
                                }
                            } catch (Resources.NotFoundException | IOException | IllegalStateException ex) {
                                Log.e(tag, ex.getMessage(), ex);
                                doStopRinging();
                            }
                        }
                    }
            );

    }

    private synchronized void setBluetoothOn(boolean on) {
        boolean isOn = audioManager.isBluetoothScoOn();
        Log.d(tag, "setBluetoothOn() called with: on = [" + on + "] bluetooth sco available - " + audioManager.isBluetoothScoOn());

        // Returns early when the SCO state already matches.
        if (isOn == on) return;

        if (on) {
            Log.d(tag, "setBluetoothOn: try to START");
            // Turning on stops SCO before starting it, so any existing SCO link is restarted
            // rather than reused.
            audioManager.stopBluetoothSco();
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            Log.d(tag, "setBluetoothOn: try to STOP");
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }
    }


    /**
     * Requests focus only while audioFocused is false. A denied request leaves the flag false, so
     * the next call tries again. It runs from start and from the queued play tasks.
     */
    private void requestAudioFocus() {
        Log.d(tag, "requestAudioFocus() called mAudioFocused: " + audioFocused.get());

        if (!audioFocused.get()) {
            int focusResult;
            if (isOreoOrAbove()) {
                focusResult = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                focusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            Log.d(tag, "requestAudioFocus() " + "Audio focus requested: " + ((focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted" : "Denied"));

            //Remember that the focus was granted
            if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocused.set(true);
            }
        }
    }

    private boolean isOreoOrAbove() {
        // N_MR1 is API 25, so this is true from API 26 (Oreo) on.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1);
    }

    private void doStopRinging() {
        Log.v(tag, "Ringing: doStopRinging()");
        // The timestamp and the focus flag are reset on every call, even when no track is playing.
        stopTimestamp.set(System.currentTimeMillis());
        if (currentTrack.get() != trackNone) {
            currentTrack.set(trackNone);
            MediaPlayer localPlayer = playerReference.get();
            if (localPlayer != null) {
                try {
                    Log.d(tag, "Ringing: doStopRinging()");
                    localPlayer.stop();
                    // After release the player cannot be used again, so its reference is cleared
                    // and the next play creates a new one.
                    localPlayer.release();
                    Log.d(tag, "Ringing: doStopRinging() done");
                    playerReference.set(null);
                } catch (IllegalStateException ex) {
                    Log.e(tag, ex.getMessage(), ex);
                }
            }
        }

        audioFocused.set(false);
    }

    private boolean isCancelled() {
        long timeSinceStop = System.currentTimeMillis() - stopTimestamp.get();
        // The doStopRinging inside playSound also opens this window. For example, two startRinging
        // calls 200 ms apart: the second task is dropped here.
        return timeSinceStop <= 1000; //we shouldn't be too fast (1 second after stop ring was called)
    }
}
