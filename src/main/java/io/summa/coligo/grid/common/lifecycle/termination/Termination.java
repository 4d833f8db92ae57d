/*
 * Declares a shutdown step that reports its outcome to a LifecycleCallback.
 */
package io.summa.coligo.grid.common.lifecycle.termination;

import io.summa.coligo.grid.common.lifecycle.LifecycleCallback;

public interface Termination<T> {

	void shutdown(LifecycleCallback<T> callback);

}
