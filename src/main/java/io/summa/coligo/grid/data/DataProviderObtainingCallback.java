/*
 * Delivers an obtained model of type T, or error details as a string.
 */
package io.summa.coligo.grid.data;

public interface DataProviderObtainingCallback<T> {

	void onSuccess(T model);

	void onError(String details);

}
