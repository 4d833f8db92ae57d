/*
 * Reports initialization and shutdown outcomes as a success flag plus optional payload values.
 */
package io.summa.coligo.grid.common.lifecycle;

public interface LifecycleCallback<T> {

	void onInitialized(boolean success, T ... payload);

	void onShutdown(boolean success, T ... payload);

}
