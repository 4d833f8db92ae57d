/*
 * Plays the device's default ringtone, or a looping vibration, depending on the ringer mode, and
 * also runs one-off vibration patterns. The constructor throws IllegalStateException if there is
 * no audio manager, no VIBRATE entry in the manifest or no vibrator. It then loads the ringtone on
 * the supplied executor and returns without waiting. Every public method first calls checkReady,
 * so calls made before that load finishes, or after it found no ringtone, throw. The ringing flag
 * makes repeated ring or stopRinging calls no-ops, and all four public methods synchronize on the
 * instance.
 */
package io.summa.coligo.softphone.util.ringingstrategy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultRingingStrategy implements RingingStrategy {
    public static final String TAG = "DefaultRingingStrategy";

    private final Context context;
    /**
     * Written only by the executor task, and true only if a ringtone was obtained; atomic because
     * the writer thread differs from the callers' threads.
     */
    private final AtomicBoolean ready;
    /**
     * Set even when the ringer is silent, so a later stopRinging still runs its cancel and stop
     * steps.
     */
    private final AtomicBoolean ringing;
    private final Vibrator vibrator;
    private final AudioManager audioManager;
    private final String tag;

    /**
     * Assigned on the executor thread; the public methods read it only after checkReady has seen
     * ready set.
     */
    private Ringtone ringtoneSound;

    DefaultRingingStrategy(final Context context, final Executor executor) throws IllegalStateException {
        // The application context, not the caller's, is stored and later used for the package
        // lookup and the ringtone load.
        this.context = context.getApplicationContext();
        this.ready = new AtomicBoolean();
        this.ringing = new AtomicBoolean();
        this.tag = DefaultRingingStrategy.class.getSimpleName();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new IllegalStateException("Could not obtain audio manager");
        }

        // Reads the permissions declared in the manifest, not a runtime grant.
        if (!hasVibratePermission()) {
            throw new IllegalStateException("No VIBRATE permission in Manifest file");
        }

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            throw new IllegalStateException("Could not obtain vibrator");
        }

        // The ringtone lookup runs asynchronously, so ready may still be false when the
        // constructor returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Uri uriDefaultRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                ringtoneSound = RingtoneManager.getRingtone(DefaultRingingStrategy.this.context, uriDefaultRing);
                ready.set(ringtoneSound != null);

                if (ready.get()) {
                    Log.i(tag, "Strategy is ready");
                } else {
                    Log.e(tag, "Strategy is not ready. Ringtone is null.");
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public synchronized void ring() throws IllegalStateException {
        checkReady();
        if (ringing.get()) {
            return;
        }

        ringing.set(true);
        // In silent mode nothing plays, but ringing is already true.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            // Wait 500 ms, then vibrate 1000 ms; repeat index 0 loops the whole pattern until
            // cancel.
            long[] pattern = new long[] { 500L, 1000L };
            vibrator.vibrate(pattern, 0);
        } else {
            ringtoneSound.play();
        }
    }

    @Override
    public synchronized void stopRinging() throws IllegalStateException {
        checkReady();
        if (!ringing.get()) {
            return;
        }

        // Both are stopped because ring may have started either the vibration or the ringtone.
        vibrator.cancel();
        ringtoneSound.stop();

        ringing.set(false);
    }

    @Override
    public synchronized void vibrate(long[] vibratePattern) throws IllegalStateException {
        checkReady();
        long[] pattern = vibratePattern;
        if (pattern == null) {
            // Default pattern: start at once, buzz 400 ms, pause 400 ms, buzz 400 ms; repeat -1
            // plays it only once.
            pattern = new long[]{0, 400, 400, 400};
        }
        vibrator.vibrate(pattern, -1);
    }

    @Override
    public synchronized void stopVibrate() throws IllegalStateException {
        checkReady();
        // cancel stops any active vibration, including the looping one started by ring, and leaves
        // the ringing flag unchanged.
        vibrator.cancel();
    }

    private void checkReady() throws IllegalStateException {
        if (!ready.get()) {
            throw new IllegalStateException("Not ready");
        }
    }

    /**
     * Returns false when requestedPermissions is null or when the package lookup throws; the
     * exception is logged.
     */
    private boolean hasVibratePermission() {
        try {
            final String packageName = context.getPackageName();
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    if (permission.equals(Manifest.permission.VIBRATE)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }
}
