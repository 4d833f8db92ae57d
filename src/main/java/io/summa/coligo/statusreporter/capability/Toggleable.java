package io.summa.coligo.statusreporter.capability;

/**
 * An interface to handle abilities that can be started or stopped.
 */
public interface Toggleable {
  /**
   * Starts the ability.
   */
  void start();

  /**
   * Stops the ability.
   */
  void stop();

  /**
   * @return If the ability has been started.
   */
  boolean isStarted();

  /**
   * @return If the ability is ready to be used.
   */
  boolean isReady();
}
