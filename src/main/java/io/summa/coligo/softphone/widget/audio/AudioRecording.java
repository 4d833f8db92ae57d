/*
 * Records microphone audio to a temporary AAC/MPEG-4 file and reports the outcome through an
 * AudioListener. start creates the file, configures the one MediaRecorder and begins recording.
 * stop ends and releases the recorder, then either hands the file to onStop or deletes it and
 * reports onCancel or an error. The recorder's max-duration event calls stop itself, so stop runs
 * at most once per start.
 */
package io.summa.coligo.softphone.widget.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AudioRecording implements MediaRecorder.OnInfoListener{

    public static final String tag = "AudioRecording";
    public static final String COUNTDOWN_START_TEXT = "00:00";
    public static final int MAX_RECORD_LENGTH = 120000;

    private MediaRecorder mRecorder = new MediaRecorder();
    private Context mContext;
    private File audioFile;
    private AudioListener audioListener;
    private boolean isStopped;

    public enum ERROR {
        AUDIO_UNAVAILABLE_ERROR,
        AUDIO_RECORDING_ERROR,
        AUDIO_RECORDING_TIMEOUT
    }

    public AudioRecording(Context context) {
        this.mContext = context;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // When the time limit is reached, stop delivers its own result first (onStop, or onError
        // for a file that is too small), and the timeout error follows.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stop(false);
            audioListener.onError(ERROR.AUDIO_RECORDING_TIMEOUT);
        }
    }

    public AudioRecording start(AudioListener pAudioListener){
        Log.d(tag, "start() called with: audioListener = [" + pAudioListener + "]");
        audioListener = pAudioListener;
        // Re-arms stop; otherwise a stop that already ran for an earlier recording would make it
        // ignore this one.
        isStopped = false;

        try {
            audioFile = createFile();
        } catch (IOException e) {
            Log.e(tag, "start: ", e);
        }
        if (audioFile != null) {
            try {
                // reset returns the recorder to its initial state, so the setters below can run in
                // the order MediaRecorder requires: source, format, encoder and file, then prepare
                // and start.
                mRecorder.reset();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mRecorder.setOutputFile(audioFile.getAbsolutePath());
                mRecorder.setMaxDuration(MAX_RECORD_LENGTH); // 2 minutes
                mRecorder.setOnInfoListener(this);
                mRecorder.prepare();
                mRecorder.start();
                audioListener.onStart();
            } catch (IOException e) {
                Log.e(tag, "start: ", e);
                audioListener.onError(ERROR.AUDIO_UNAVAILABLE_ERROR);
            } catch (IllegalStateException exception) {
                Log.e(tag, "start: Recorder could not instantiate correctly.", exception);
                audioListener.onError(ERROR.AUDIO_UNAVAILABLE_ERROR);
            }
        } else {
            // No file could be created, so nothing is recorded.
            audioListener.onError(ERROR.AUDIO_UNAVAILABLE_ERROR);
        }

        return this;
    }

    public void stop(Boolean cancel) {
        // A repeated call, such as a user stop after the timeout has already stopped, returns
        // without touching the released recorder or calling the listener again.
        if (isStopped) {
            return;
        }

        isStopped = true;
        Log.d(tag, "stop() called with: cancel = [" + cancel + "]");

        try {
            // MediaRecorder.stop throws a RuntimeException when recording never started or
            // captured no valid data; it is logged, and the release and file checks below still
            // run.
            mRecorder.stop();
        } catch (RuntimeException re) {
            Log.e(tag, "stop: Recorder was not started, skipping recorder stop.", re);
        }

        mRecorder.release();

        // Files under 5000 bytes count as failed: they are deleted and reported as
        // AUDIO_RECORDING_ERROR, even when cancel was requested.
        if (audioFile == null || audioFile.length() < 5000) {
            delete(audioFile);
            audioListener.onError(ERROR.AUDIO_RECORDING_ERROR);
        } else if (!cancel) {
            audioListener.onStop(audioFile);
        } else {
            delete(audioFile);
            audioListener.onCancel();
        }
    }

    /**
     * Creates temp audiofile
     *
     * @return file to record to
     * @throws IOException
     */
    private File createFile() throws IOException {

        // The name is the current millisecond time plus characters that createTempFile adds. If
        // getExternalFilesDir returns null, createTempFile falls back to the default temporary
        // directory.
        return File.createTempFile(System.currentTimeMillis() + "_", ".m4a", mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC));
    }

    private void delete(File file) {
        if (file == null) {
            return;
        }
        if (file.exists()) {
            if (file.delete()) {
                Log.d(tag, "File removal ok: " + file.getAbsolutePath());
            } else {
                Log.w(tag, "File removal failed: " + file.getAbsolutePath());
            }
        } else {
            Log.v(tag, "File removal ignore: " + file.getAbsolutePath());
        }
    }
}
