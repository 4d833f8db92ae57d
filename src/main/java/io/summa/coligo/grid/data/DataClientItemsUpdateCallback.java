/*
 * Notifies of an update, passing the changed PersistableModel items as one collection.
 */
package io.summa.coligo.grid.data;

import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;

public interface DataClientItemsUpdateCallback {

	void onUpdate(Collection<? extends PersistableModel> models);

}
