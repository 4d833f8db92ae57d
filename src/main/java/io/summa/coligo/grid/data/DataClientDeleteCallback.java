/*
 * Notifies that a delete finished, without passing any result data.
 */
package io.summa.coligo.grid.data;

public interface DataClientDeleteCallback {

	void onDelete();

}
