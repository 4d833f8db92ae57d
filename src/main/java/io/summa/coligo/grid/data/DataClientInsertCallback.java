/*
 * Notifies that an insert finished, without passing any result data.
 */
package io.summa.coligo.grid.data;

public interface DataClientInsertCallback {

	void onInsert();

}
