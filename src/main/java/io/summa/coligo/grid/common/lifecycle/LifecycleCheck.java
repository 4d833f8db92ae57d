/*
 * Three independent atomic flags. Setting one never changes the others, so a caller moving from
 * initializing to initialized must update both. failOnInitialized checks the initialized flag
 * alone, and it is a separate step from any later setInitialized call.
 */
package io.summa.coligo.grid.common.lifecycle;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread-safe lifecycle flags of a component that is initialized and shut down asynchronously.
 */
public class LifecycleCheck {

    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean initializing = new AtomicBoolean(false);
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /**
     * @throws IllegalStateException when the component is already initialized
     */
    public void failOnInitialized() throws IllegalStateException {
        if (initialized.get()) {
            throw new IllegalStateException("Already initialized");
        }
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public void setInitialized(boolean initialized) {
        this.initialized.set(initialized);
    }

    public boolean isInitializing() {
        return initializing.get();
    }

    public void setInitializing(boolean initializing) {
        this.initializing.set(initializing);
    }

    public boolean isShuttingDown() {
        return shuttingDown.get();
    }

    public void setShuttingDown(boolean shuttingDown) {
        this.shuttingDown.set(shuttingDown);
    }
}
