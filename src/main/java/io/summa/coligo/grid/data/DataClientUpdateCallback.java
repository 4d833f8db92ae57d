/*
 * Notifies that an update finished, without passing the changed items.
 */
package io.summa.coligo.grid.data;

public interface DataClientUpdateCallback {

	void onUpdate();

}
