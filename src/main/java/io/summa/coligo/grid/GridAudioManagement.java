/*
 * Contract for call audio: setup with a Context, ringing and busy tones, mute, speakerphone,
 * starting and stopping an audio session, and Bluetooth availability.
 */
package io.summa.coligo.grid;

import android.content.Context;

public interface GridAudioManagement {
    void initialize(Context context) throws IllegalStateException;
    void startRinging();
    void playBusySound();
    void stopRinging();
    void setMicrophoneMute(boolean mute);
    void setSpeakerphoneOn(boolean speakerphoneOn);
    void start();
    void stop();
    boolean isBluetoothDeviceAvailableForAudio();
}
