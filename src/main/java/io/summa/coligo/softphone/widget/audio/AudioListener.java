package io.summa.coligo.softphone.widget.audio;

import java.io.File;

/**
 * Callbacks from AudioRecording. Each stop reports one of onStop, onCancel or onError. A timeout
 * reports the stop result and then AUDIO_RECORDING_TIMEOUT.
 */
public interface AudioListener {

    /**
     * Audio recording stopped and audio file is ready.
     *
     * @param audioFile - file that contain recorded audio message
     */
    void onStop(File audioFile);

    /**
     * Audio recording canceled by user - audio file removed.
     *
     */
    void onCancel();

    /**
     * Audio recording started.
     */
    void onStart();

    /**
     * Permission to audio recording is denied by user.
     */
    void permissionsUnavailable();

    /**
     * Supported user gesture to cause "Send message" action.
     */
    void sendMessage();

    /**
     * Error occurred while recording.
     *
     * @param error - one of ERROR constants
     */
    void onError(AudioRecording.ERROR error);

}
