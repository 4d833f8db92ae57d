package io.summa.coligo.statusreporter.exception;

/**
 * Specifies operations invoked on the main thread.
 */
public class OperationOnMainThreadException extends RuntimeException {
  public OperationOnMainThreadException() {
    super("Operation executed on main thread!");
  }
}
