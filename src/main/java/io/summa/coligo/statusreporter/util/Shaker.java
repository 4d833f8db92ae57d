/*
 * Turns accelerometer readings into onShake calls, which subclasses implement. start looks up the
 * sensor service from the stored context and registers the listener. The manager reference is kept
 * only while the listener is registered, so it doubles as the started state. The listener samples
 * at most once every 100 ms. It compares the sum of the three axes with the sum stored at the last
 * shake, scales that change to a per-second rate, and fires when the rate exceeds 300.
 */
package io.summa.coligo.statusreporter.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import io.summa.coligo.statusreporter.capability.Shakeable;
import io.summa.coligo.statusreporter.capability.Toggleable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides physical observable for shake events.
 */
public abstract class Shaker implements Shakeable, Toggleable {
  /**
   * Non-null exactly while start() has succeeded and stop() has not been called.
   */
  private final AtomicReference<SensorManager> sensorManager;
  private final String tag;
  private final Context context;
  private final int sensorType;
  private final int shakeThreshold;

  /**
   * lastUpdate starts at 0, so the first event passes the 100 ms gate; the stored axes start at 0.
   */
  private long lastUpdate;
  private float lastX;
  private float lastY;
  private float lastZ;

  private final SensorEventListener sensorEventListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      if (event == null) {
        return;
      }

      final float[] values = event.values;
      final int type = event.sensor.getType();

      if (sensorType != type) {
        return;
      }

      final long currentTime = System.currentTimeMillis();

      // Events arriving within 100 ms of the last accepted sample are ignored; only accepted
      // samples move lastUpdate.
      if (currentTime - lastUpdate > 100) {
        long diffTime = (currentTime - lastUpdate);
        lastUpdate = currentTime;

        final float x = values[0];
        final float y = values[1];
        final float z = values[2];
        // The long interval is promoted to float. Example: a sum change of 45 over 150 ms gives 45
        // / 150 * 1000 = 300, which is not above the threshold; a change of 60 gives 400 and
        // fires.
        final float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 1000.0F;

        if (speed > shakeThreshold) {
          Shaker.this.onShake();

          // The baseline moves only on a shake, so later samples are compared with the values seen
          // at the last shake, not the previous sample.
          lastX = x;
          lastY = y;
          lastZ = z;
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      Log.v(tag, String.format("Accuracy changed: %s, %d", sensor.getName(), accuracy));
    }
  };

  public Shaker(Context context) {
    this.shakeThreshold = 300;
    this.context = context;
    this.tag = Shaker.class.getSimpleName();
    this.sensorType = Sensor.TYPE_ACCELEROMETER;
    this.sensorManager = new AtomicReference<>();
  }

  @Override
  public void start() {
    // Start is idempotent while already registered.
    if (sensorManager.get() != null) {
      return;
    }

    final SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    if (manager == null) {
      stop();
      return;
    }

    // Stored before the sensor lookup, so the stop() calls below unregister and reset it, leaving
    // isStarted false on any failure.
    sensorManager.set(manager);

    final Sensor sensor = manager.getDefaultSensor(sensorType);

    if (sensor == null) {
      stop();
      return;
    }

    // registerListener returns false when registration fails; stop() then clears the reference.
    if (!manager.registerListener(sensorEventListener, sensor, 1)) {
      stop();
    }
  }

  @Override
  public void stop() {
    final SensorManager manager = sensorManager.get();

    if (manager == null) {
      return;
    }

    manager.unregisterListener(sensorEventListener);

    sensorManager.set( null);
  }

  @Override
  public boolean isStarted() {
    return sensorManager.get() != null;
  }

  @Override
  public boolean isReady() {
    // Ready whenever the listener is registered; there is no separate warm-up state.
    return isStarted();
  }

  public Context getContext() {
    return context;
  }
}
