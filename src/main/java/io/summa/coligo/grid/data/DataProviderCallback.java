/*
 * Reports success of a provider operation, or failure with details as a string.
 */
package io.summa.coligo.grid.data;

public interface DataProviderCallback {

	void onSuccess();

	void onError(String details);

}
