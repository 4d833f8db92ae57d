package io.summa.coligo.softphone.adapter;

import android.util.Pair;

import io.summa.coligo.grid.database.PersistableModel;

import java.util.Collection;

/**
 * Data source for a two-level list of groups G that hold children C. It gives counts, items and
 * ids by position, takes notice of added, removed and updated items, and reports the selected item
 * as a string paired with two integers.
 */
interface IAdapterProvider<G, C> {

    int getGroupCount();

    int getChildCount(int groupPosition);

    G getGroupItem(int groupPosition);

    C getChildItem(int groupPosition, int childPosition);

    long getGroupId(int groupPosition);

    long getChildId(int groupPosition, int childPosition);

    void groupItemAdded(G group);

    void childItemAdded(C child);

    void groupItemRemoved(G group, int groupSize);

    void childItemRemoved(C child);

    void itemAdded(G group, C child, int pos);

    void itemRemoved(G group, C child, int pos);

    void itemsUpdated(Collection<? extends PersistableModel> items);

    Pair<String, Pair<Integer, Integer>> getSelectedItem();
}
