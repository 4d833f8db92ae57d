package io.summa.coligo.statusreporter.capability;

/**
 * An interface to handle test mode.
 */
public interface Testable {
  /**
   * Toggles test mode.
   */
  void toggleTestMode();

  /**
   * @return If test mode is toggled.
   */
  boolean isInTestMode();
}
