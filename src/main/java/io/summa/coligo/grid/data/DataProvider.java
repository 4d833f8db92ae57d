/*
 * Declares reading and changing a model of type T, offering each update, insert and delete both as
 * a call returning a boolean and as a call reporting through DataProviderCallback.
 */
package io.summa.coligo.grid.data;

import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;

@SuppressWarnings("ALL")
public interface DataProvider<T> {

	T obtain();

	T get();

	boolean noDiff();

	void onDataUpdate(Collection<? extends PersistableModel> models);

	boolean update();

	void update(DataProviderCallback callback);

	boolean insert(T model, boolean mock);

	void insert(T model, boolean mock, DataProviderCallback callback);

	boolean delete(T model);

	void delete(T model, DataProviderCallback callback);

	void obtain(DataProviderObtainingCallback<T> callback);

}
