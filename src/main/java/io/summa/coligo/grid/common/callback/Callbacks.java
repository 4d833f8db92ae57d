package io.summa.coligo.grid.common.callback;

import android.util.Log;

import io.summa.coligo.grid.common.Registration;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Callback helper for register callbacks by weak reference
 */
public class Callbacks<T> implements Registration<T> {

    private final String tag = Callbacks.class.getSimpleName();
    /**
     * Weak references, so registering does not keep subscribers alive. Cleared entries are pruned
     * while walking the queue in register, unregister and doOnAll.
     */
    private ConcurrentLinkedQueue<WeakReference<T>> callbacks = new ConcurrentLinkedQueue<WeakReference<T>>();

    @Override
    public void register(T callback) {
        //search and remove null pointing and already added references:
        final Iterator<WeakReference<T>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            T reference = iterator.next().get();
            if (reference == null) {
                Log.w(tag, "Releasing null pointing reference");
                iterator.remove();
            } else if (reference == callback) {
                // Compared by identity (==), not equals; registering the same callback again does
                // nothing.
                return; //leaves, reference already added
            }
        }

        //if reached, callback wasn't found in subscribers, so, add new one:
        callbacks.add(new WeakReference<>(callback));
        Log.d(tag, "Subscriber registered: " + callback);
    }

    @Override
    public void unregister(T callback) {
        //search and remove null pointing and provided references:
        final Iterator<WeakReference<T>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            T reference = iterator.next().get();
            // Removes every entry for this callback, along with any cleared references met on the
            // way.
            if (reference == null || reference == callback) {
                if (reference == null) {
                    Log.w(tag, "Releasing null pointing reference");
                } else {
                    Log.d(tag, "Subscriber unregistered: " + callback);
                }
                iterator.remove();
            }
        }
    }

    @Override
    public boolean isRegistered(T callback) {
        //search provided callback in queue and return result:
        for (WeakReference<T> reference : callbacks) {
            if (reference.get() == callback) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each subscriber is held by a strong local while perform runs, so it cannot be cleared
     * mid-call. An exception from perform stops the walk for the remaining subscribers.
     */
    public void doOnAll(CallbackOperation<T> operation) {
        //walk through all subscribers and perform specified operation:
        final Iterator<WeakReference<T>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            T reference = iterator.next().get();
            if (reference == null) {
                Log.w(tag, "Releasing null pointing reference");
                iterator.remove();
            } else {
                Log.d(tag, "Performing operation for subscriber: " + reference);
                operation.perform(reference);
            }
        }
    }
}
