package io.summa.coligo.statusreporter.capability;

import android.content.Context;

/**
 * An interface to handle components lifecycle.
 */
public interface Lifecycle {
  /**
   * @param context Application context.
   */
  void initialize(Context context);

  /**
   * @return If the {@link Lifecycle#initialize(Context)} method has been invoked.
   */
  boolean isInitialized();

  /**
   * Performs freeing resources and terminating activities.
   */
  void shutdown();
}
