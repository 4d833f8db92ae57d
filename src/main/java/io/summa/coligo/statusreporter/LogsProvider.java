package io.summa.coligo.statusreporter;

/**
 * An interface to abstract logs capturing.
 */
public interface LogsProvider {
  /**
   * @return If the logs are being currently obtained.
   */
  boolean isProcessing();

  /**
   * @param callback A callback to pass the logs file to.
   * @throws RuntimeException if the provider has not been initialized.
   */
  void obtain(LogsCallback callback) throws RuntimeException;

  /**
   * Clears the previously obtained results.
   */
  void clear();
}
