package io.summa.coligo.grid.exception;

/**
 * Operation on main thread exception.
 */
public class OperationOnMainThreadException extends RuntimeException {

    /**
     * Constructor.
     */
    public OperationOnMainThreadException() {
        // Unchecked, so callers need not declare it; the message is always the same.
        super("Operation executed on main thread!");
    }
}
