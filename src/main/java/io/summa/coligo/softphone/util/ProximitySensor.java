/*
 * Holds a wake lock at the proximity-screen-off level while the proximity sensor reports something
 * near, and releases it when the object moves away. Get an instance with create, then call start
 * to register for sensor events and stop to unregister. Between the two, onSensorChanged acquires
 * or releases the lock. destroy releases a held lock and drops references, so it belongs after
 * stop.
 */
package io.summa.coligo.softphone.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.Field;

public class ProximitySensor implements SensorEventListener {

    public static final String TAG = ProximitySensor.class.getSimpleName();

    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    // Fallback wake lock level, replaced by the platform value when it can be read
    private int wakeLockLevel = 0x00000020;

    public static ProximitySensor create(Context context) {
        return new ProximitySensor(context);
    }

    private ProximitySensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // If the field can't be read, the fallback level stays and the error is only logged;
        // construction continues either way.
        try {
            // Read the wake lock level by reflection in case it isn't accessible directly
            Class<?> powermanager = PowerManager.class;
            Field f = powermanager.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockLevel = f.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "ProximitySensor: ", e);
        }
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(wakeLockLevel, ProximitySensor.class.getSimpleName());
    }

    /**
     * Returns false and registers nothing when the device has no proximity sensor.
     */
    public boolean start() {
        Log.d(TAG, "start() called");
        if(mProximitySensor == null) {
            Log.d(TAG, "No proximity sensor detected.");
            return false;
        }
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        return true;
    }

    public void stop() {
        Log.d(TAG, "stop() called");
        if(mProximitySensor == null) {
            return;
        }
        mSensorManager.unregisterListener(this, mProximitySensor);
    }

    /**
     * Releases the lock first if it is held, so a held lock is not lost when its reference is
     * dropped.
     */
    public void destroy() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        mPowerManager = null;
        mProximitySensor = null;
        mPowerManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading below the sensor's maximum range counts as NEAR. With a range of 5.0, a
            // reading of 0.0 acquires the lock and a reading of 5.0 releases it. The isHeld checks
            // keep repeated events from acquiring or releasing twice.
            if (event.values[0] < mProximitySensor.getMaximumRange()) {
                Log.d(TAG, "Proximity sensor => NEAR state");
                if (mWakeLock != null && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            } else {
                Log.d(TAG, "Proximity sensor => FAR state");
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
