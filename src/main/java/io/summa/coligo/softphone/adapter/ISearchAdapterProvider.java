/*
 * Flat data source read by position and refreshed by passing in a whole collection of persisted
 * models.
 */
package io.summa.coligo.softphone.adapter;

import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;

public interface ISearchAdapterProvider<C>{

    int getItemCount();

    C getItem(int position);

    void itemsUpdated(Collection<? extends PersistableModel> items);

}
