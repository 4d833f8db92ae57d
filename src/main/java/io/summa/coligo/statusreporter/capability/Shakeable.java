package io.summa.coligo.statusreporter.capability;

/**
 * An interface to provide call back upon device shaking.
 */
public interface Shakeable {
  /**
   * Called when device shake was registered and accepted.
   */
  void onShake();
}
