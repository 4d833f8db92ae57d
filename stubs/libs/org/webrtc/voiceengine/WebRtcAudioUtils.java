// Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils of the WebRTC Android library (org.webrtc:google-webrtc), which no registry serves.
package org.webrtc.voiceengine;

import android.media.audiofx.AudioEffect;
import android.util.Log;

import java.util.UUID;

/**
 * Whether the device offers the platform's echo canceler, gain control and noise suppressor, and
 * the process-wide choice to use WebRTC's own instead.
 */
public final class WebRtcAudioUtils {

    private static final String TAG = "WebRtcAudioUtils";

    private static boolean useWebRtcBasedAcousticEchoCanceler;
    private static boolean useWebRtcBasedAutomaticGainControl;
    private static boolean useWebRtcBasedNoiseSuppressor;

    private WebRtcAudioUtils() {
    }

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        useWebRtcBasedAutomaticGainControl = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() {
        return useWebRtcBasedAcousticEchoCanceler;
    }

    public static synchronized boolean useWebRtcBasedAutomaticGainControl() {
        return useWebRtcBasedAutomaticGainControl;
    }

    public static synchronized boolean useWebRtcBasedNoiseSuppressor() {
        return useWebRtcBasedNoiseSuppressor;
    }

    public static boolean isAcousticEchoCancelerSupported() {
        return hasPlatformEffect(AudioEffect.EFFECT_TYPE_AEC);
    }

    public static boolean isAutomaticGainControlSupported() {
        return hasPlatformEffect(AudioEffect.EFFECT_TYPE_AGC);
    }

    public static boolean isNoiseSuppressorSupported() {
        return hasPlatformEffect(AudioEffect.EFFECT_TYPE_NS);
    }

    private static boolean hasPlatformEffect(UUID type) {
        try {
            AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
            if (descriptors == null) {
                return false;
            }
            for (AudioEffect.Descriptor descriptor : descriptors) {
                if (type.equals(descriptor.type)) {
                    return true;
                }
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Log.w(TAG, "Audio effects cannot be queried: " + e);
        }
        return false;
    }
}
