package io.summa.coligo.softphone.adapter;

import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;

/**
 * Interface defining methods needed for a simple adapter provider - one
 * with only child items.
 *
 * @param <I> Type parameter for a child item that the provider manages
 */
public interface ISimpleAdapterProvider<I> {

    int getItemCount();

    I getItem(int position);

    /**
     * Accepts changed models of any PersistableModel subtype, not only I.
     */
    void itemsUpdated(Collection<? extends PersistableModel> items);

    void resetSelected();
}
