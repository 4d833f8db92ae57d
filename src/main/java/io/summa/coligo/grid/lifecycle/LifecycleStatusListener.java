package io.summa.coligo.grid.lifecycle;

/**
 * Receives foreground and background changes from an ILifecycleStatusManager subscription.
 */
public interface LifecycleStatusListener {
    /**
     * Notify app that was moved to foreground
     */
    void inForeground();

    /**
     * Signal to app that was moved to background
     */
    void inBackground();
}
