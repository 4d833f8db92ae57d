/*
 * Declares an initialize step that reports its outcome to a LifecycleCallback, and a check of the
 * initialized state.
 */
package io.summa.coligo.grid.common.lifecycle.initialization;

import io.summa.coligo.grid.common.lifecycle.LifecycleCallback;

@SuppressWarnings("unused")
public interface Initialization<T> {

	void initialize(LifecycleCallback<T> callback);

	boolean isInitialized();

}
