/*
 * Starts and stops call ringing and vibration; each method may throw IllegalStateException.
 */
package io.summa.coligo.softphone.util.ringingstrategy;

public interface RingingStrategy {

    void ring() throws IllegalStateException;

    void stopRinging() throws IllegalStateException;

    void vibrate(long[] vibratePattern) throws IllegalStateException;

    void stopVibrate() throws IllegalStateException;
}
