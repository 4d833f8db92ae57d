// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the objects of a media engine that carries no media. Every peer connection it makes runs
 * its work and its observer callbacks on this factory's one signaling thread, as the real engine
 * does.
 */
public class PeerConnectionFactory {

    public static class Options {
    }

    private static final String TAG = "PeerConnectionFactory";
    private static Context applicationContext;

    private final ScheduledExecutorService signalingThread;

    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
        Log.d(TAG, "initializeAndroidGlobals() called, videoHwAcceleration = " + videoHwAcceleration);
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public PeerConnectionFactory(Options options) {
        if (applicationContext == null) {
            throw new IllegalStateException("PeerConnectionFactory.initializeAndroidGlobals was not called before creating a PeerConnectionFactory.");
        }
        signalingThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "signaling_thread");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, rtcConfig, constraints, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
