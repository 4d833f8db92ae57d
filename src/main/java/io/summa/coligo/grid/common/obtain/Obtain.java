/*
 * Declares a fetch operation that hands its results to an ObtainCallback.
 */
package io.summa.coligo.grid.common.obtain;

@SuppressWarnings("unused")
public interface Obtain<T> {

	void obtain(ObtainCallback<T> callback);

}
