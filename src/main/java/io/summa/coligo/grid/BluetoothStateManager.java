/*
 * Works out headset availability from the bound headset profile proxy, or from the last connection
 * broadcast while no proxy is bound. Both the proxy callbacks and the broadcasts for headset
 * connection and adapter state lead to updateState. updateState recomputes availability, starts
 * SCO while a connection is wanted, and calls the listener only when the value changes. The flags
 * are atomics and the proxy is volatile because profile callbacks, broadcasts and callers can
 * reach them from different threads.
 */
package io.summa.coligo.grid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Follows whether a Bluetooth headset is connected and routes call audio to it over SCO while a
 * connection is wanted (during a call or while ringing). The listener hears about every change of
 * availability.
 */
public class BluetoothStateManager {

    /**
     * Told when a headset becomes available or goes away.
     */
    public interface BluetoothStateListener {
        /**
         * Called only from updateState, and only when availability differs from the last stored
         * value.
         */
        void onBluetoothStateChanged(boolean isAvailable);
    }

    private final String tag = BluetoothStateManager.class.getSimpleName();

    private final Context context;
    private final BluetoothStateListener listener;
    private final AudioManager audioManager;
    /**
     * Null on devices without Bluetooth; queryAvailable then always reports false and the
     * constructor registers nothing.
     */
    private final BluetoothAdapter adapter;

    /**
     * Also read in updateState, so a headset that connects after a connection was requested still
     * gets SCO started.
     */
    private final AtomicBoolean wantsConnection = new AtomicBoolean(false);
    /**
     * Last computed availability, compared in updateState to decide whether the listener must be
     * called.
     */
    private final AtomicBoolean available = new AtomicBoolean(false);
    /**
     * Last headset state seen in a broadcast, used while the headset profile proxy is not bound.
     */
    private final AtomicBoolean headsetConnected = new AtomicBoolean(false);
    /**
     * Set and cleared by the profile callbacks. queryAvailable copies it to a local first, so
     * clearing it concurrently cannot cause a null dereference mid-check.
     */
    private volatile BluetoothHeadset headset;

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
                updateState();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
                updateState();
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                // A broadcast without the state extra counts as disconnected. Adapter state
                // broadcasts skip this step but still recompute availability, so turning Bluetooth
                // off reads as unavailable.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                headsetConnected.set(state == BluetoothProfile.STATE_CONNECTED);
            }
            updateState();
        }
    };

    public BluetoothStateManager(Context context, BluetoothStateListener listener) {
        // The application context is used when there is one, so the registered receiver and the
        // profile proxy do not hold on to a shorter-lived context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        if (adapter == null) {
            Log.i(tag, "No Bluetooth on this device");
            return;
        }
        try {
            // The proxy arrives later through onServiceConnected. Until then, and if binding is
            // refused, availability comes from the broadcast flag.
            adapter.getProfileProxy(this.context, profileListener, BluetoothProfile.HEADSET);
        } catch (SecurityException e) {
            Log.w(tag, "No permission to bind the headset profile: " + e.getMessage());
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * @return whether a headset is connected now
     */
    public boolean isBluetoothAvailable() {
        // Stores the result without calling the listener, so a later updateState that finds the
        // same value reports no change.
        boolean isAvailable = queryAvailable();
        available.set(isAvailable);
        return isAvailable;
    }

    public boolean wantsConnection() {
        return wantsConnection.get();
    }

    /**
     * Wanting a connection starts SCO at once when a headset is available, or as soon as one
     * connects; not wanting it stops SCO.
     */
    public void setWantsConnection(boolean wants) {
        Log.d(tag, "setWantsConnection() called with: wants = [" + wants + "]");
        wantsConnection.set(wants);
        if (wants) {
            // When no headset is available, nothing starts now; updateState starts SCO once one
            // appears while the flag is still set.
            if (isBluetoothAvailable()) {
                startSco();
            }
        } else {
            // SCO is stopped whether or not a headset is available.
            stopSco();
        }
    }

    private void updateState() {
        boolean isAvailable = queryAvailable();
        // getAndSet returns the previous value, e.g. previous false and new true gives changed =
        // true.
        boolean changed = available.getAndSet(isAvailable) != isAvailable;
        // This runs on every update while wanted and available, not only on a change; startSco
        // returns early when SCO is already on.
        if (isAvailable && wantsConnection.get()) {
            startSco();
        }
        if (changed) {
            Log.d(tag, "Bluetooth headset available: " + isAvailable);
            if (listener != null) {
                listener.onBluetoothStateChanged(isAvailable);
            }
        }
    }

    private boolean queryAvailable() {
        try {
            // A disabled adapter reads as unavailable even if the last broadcast reported a
            // connected headset.
            if (adapter == null || !adapter.isEnabled()) {
                return false;
            }
            BluetoothHeadset proxy = headset;
            if (proxy == null) {
                return headsetConnected.get();
            }
            // Any connected device on the headset profile counts as available.
            return !proxy.getConnectedDevices().isEmpty();
        } catch (SecurityException e) {
            Log.w(tag, "No permission to read Bluetooth state: " + e.getMessage());
            return headsetConnected.get();
        }
    }

    private void startSco() {
        // Returns early when there is no audio service or SCO is already on, so repeated calls do
        // not restart SCO.
        if (audioManager == null || audioManager.isBluetoothScoOn()) {
            return;
        }
        Log.d(tag, "Starting Bluetooth SCO");
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    private void stopSco() {
        if (audioManager == null || !audioManager.isBluetoothScoOn()) {
            return;
        }
        Log.d(tag, "Stopping Bluetooth SCO");
        // Teardown runs in the reverse order of startSco: routing off first, then the SCO link
        // stopped.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }
}
