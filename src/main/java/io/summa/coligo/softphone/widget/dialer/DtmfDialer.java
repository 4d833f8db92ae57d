/*
 * Plays one DTMF tone per held dialpad character and keeps a separate ToneGenerator for each
 * character in mToneGenerators while its key is down. startDtmfTone creates a generator on the
 * DTMF stream at volume 80 and starts the tone taken from the static character-to-tone map.
 * stopDtmfTone stops, releases and removes that character's generator, and with null it does this
 * for all of them. Both leave generators untouched while isDTMFEnabled is false, which is its
 * initial value.
 */
package io.summa.coligo.softphone.widget.dialer;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DtmfDialer {

    public static final String TAG = DtmfDialer.class.getSimpleName();

    private boolean isDTMFEnabled;
    /**
     * Volume passed to the ToneGenerator constructor, whose range is 0 to ToneGenerator.MAX_VOLUME
     * (100).
     */
    private int mVolumeLevel = 80;
    /**
     * Keyed by character, so several keys can sound at once and each one is stopped on its own. An
     * entry is added when a tone starts and removed when it stops.
     */
    private ConcurrentHashMap<Character, ToneGenerator> mToneGenerators;
    /**
     * '#' maps to TONE_DTMF_P and '*' to TONE_DTMF_S; the ten digits map to their own tones.
     */
    private static ConcurrentHashMap<Character, Integer> mToneMap = new ConcurrentHashMap<>();

    static {
        mToneMap.put('1', ToneGenerator.TONE_DTMF_1);
        mToneMap.put('2', ToneGenerator.TONE_DTMF_2);
        mToneMap.put('3', ToneGenerator.TONE_DTMF_3);
        mToneMap.put('4', ToneGenerator.TONE_DTMF_4);
        mToneMap.put('5', ToneGenerator.TONE_DTMF_5);
        mToneMap.put('6', ToneGenerator.TONE_DTMF_6);
        mToneMap.put('7', ToneGenerator.TONE_DTMF_7);
        mToneMap.put('8', ToneGenerator.TONE_DTMF_8);
        mToneMap.put('9', ToneGenerator.TONE_DTMF_9);
        mToneMap.put('0', ToneGenerator.TONE_DTMF_0);
        mToneMap.put('#', ToneGenerator.TONE_DTMF_P);
        mToneMap.put('*', ToneGenerator.TONE_DTMF_S);
    }

    public DtmfDialer() {
        mToneGenerators = new ConcurrentHashMap<>();
    }

    public void setDtmfEnabled(boolean isDTMFEnabled) {
        this.isDTMFEnabled = isDTMFEnabled;
    }

    /**
     * A null key is ignored. A key that already has a generator is not restarted, so a repeated
     * down event for a held key does nothing. No generator is created and no tone is started
     * while DTMF is disabled.
     */
    public void startDtmfTone(Character tone) {
        if (tone == null) return;
        ToneGenerator toneGenerator = null;

        if (mToneGenerators.containsKey(tone)) {
            return;
        }
        toneGenerator = mToneGenerators.get(tone);

        // If construction throws, the error is logged and toneGenerator stays null, so the branch
        // below logs an error instead of playing.
        if (toneGenerator == null && isDTMFEnabled) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, mVolumeLevel);
                mToneGenerators.put(tone, toneGenerator);
            } catch (Exception e) {
                Log.e(TAG, "Couldn't generate tone: " + e);
            }
        }
        if (isDTMFEnabled) {
            if (toneGenerator == null) {
                Log.e(TAG, "startDtmfTone: mToneGenerator == null, tone:  " + tone);
            } else {
                toneGenerator.startTone(mToneMap.get(tone));

                Log.d(TAG, "startDtmfTone() called with: tone = [" + tone + "]");
                Log.d(TAG, "startDtmfTone() called with: mToneGenerators.size() = [" + mToneGenerators.size() + "]");
            }
        }
    }

    /**
     * Stops and releases each generator, then clears the map so the next press creates fresh ones.
     * Iterating a ConcurrentHashMap does not throw if another thread changes it during the loop.
     */
    private void stopDtmfTones() {
        if (isDTMFEnabled) {
            java.util.Iterator it = mToneGenerators.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                Log.d(TAG, "stopDtmfTone() called key: " + pair.getKey());
                ((ToneGenerator) pair.getValue()).stopTone();
                destroy((ToneGenerator) pair.getValue());
            }
            mToneGenerators.clear();
        }
    }

    public void stopDtmfTone(Character tone) {

        if (tone == null) {
            stopDtmfTones();
            return;
        }
        ToneGenerator toneGenerator = getItem(tone);

        if (isDTMFEnabled) {
            if (toneGenerator == null) {
                Log.e(TAG, "stopDtmfTone: No tone generator associated with this tone.");
            } else {
                // Calls release after stopTone to free the generator's native resources. The entry
                // is then removed, so a later start for this key builds a new generator.
                toneGenerator.stopTone();
                destroy(toneGenerator);
                removeItem(tone);

                Log.d(TAG, "stopDtmfTone() called with: tone = [" + tone + "]");
                Log.d(TAG, "stopDtmfTone() called with: mToneGenerators.size() = [" + mToneGenerators.size() + "]");
            }
        }
    }

    private ToneGenerator getItem(Character tone) {
        return mToneGenerators.get(tone);
    }

    private void removeItem(Character tone) {

        mToneGenerators.remove(tone);
    }

    /**
     * Release helper used by both stop paths; it ignores null.
     */
    private void destroy(ToneGenerator toneGenerator) {
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }
}
