/*
 * Wraps one database call so it is listed in a shared queue while it runs. Subclasses supply
 * operation(), and callers invoke execute() on their own thread.
 */
package io.summa.coligo.grid.database;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DatabaseOperation<T> {

    private final ConcurrentLinkedQueue<DatabaseOperation<?>> operations;

    protected DatabaseOperation(@NonNull final ConcurrentLinkedQueue<DatabaseOperation<?>> operations) {
        this.operations = operations;
    }

    /**
     * finally removes the entry even when operation() throws; synchronized locks only this
     * instance.
     */
    public synchronized T execute() {
        this.operations.add(this);
        try {
            return operation();
        } finally {
            this.operations.remove(this);
        }
    }

    protected abstract T operation();
}
