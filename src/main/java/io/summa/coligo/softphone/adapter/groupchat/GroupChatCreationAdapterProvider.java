/*
 * Holds the rows shown by GroupChatCreationAdapter and tells it when they change. Data arrives
 * either as a plain list or from a RosterUsersFiltered source, which search later queries.
 * setAdapter must run before any setData or itemsUpdated call.
 */
package io.summa.coligo.softphone.adapter.groupchat;

import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterUsersFiltered;
import io.summa.coligo.softphone.adapter.ISearchAdapterProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class GroupChatCreationAdapterProvider implements ISearchAdapterProvider<RosterUser> {

    public static final String TAG = "GroupChatCreationAdapterProvider";

    private GroupChatCreationAdapter mAdapter;
    private List<RosterUser> mData = new LinkedList<>();
    /**
     * Set only by the RosterUsersFiltered overload of setData, and search needs it to be set
     * first.
     */
    private RosterUsersFiltered rosterUsersFiltered;

    public GroupChatCreationAdapterProvider() {
    }

    public void setAdapter(GroupChatCreationAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * setup our data array
     *
     * @param data DataSet to display
     */
    public void setData(List<RosterUser> data) {
        // Replaces the whole list and redraws every row. A null list gives a count of zero.
        mData = data;
        mAdapter.notifyDataSetChanged();
    }

    public void setData(RosterUsersFiltered users) {
        rosterUsersFiltered = users;
        mData = rosterUsersFiltered.getAllUsers();
        mAdapter.notifyDataSetChanged();
    }

    public void search(String query) {
        // Each query starts from the stored source rather than from the current rows, so searches
        // do not narrow one another.
        setData(rosterUsersFiltered.search(query));
    }

    @Override
    public RosterUser getItem(int position) {
        return mData.get(position);
    }

    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> persistableModels) {
        // For each updated RosterUser, only the first equal row is refreshed, and other model
        // types are skipped. The cost is the number of updates times the number of rows.
        for (PersistableModel persistableModel : persistableModels) {
            if (persistableModel instanceof RosterUser) {
                RosterUser rosterUser = (RosterUser) persistableModel;
                for (int i = 0; i < mData.size(); i++) {
                    RosterUser currentRosterUser = mData.get(i);
                    if (rosterUser.equals(currentRosterUser)) {
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        List<RosterUser> data = mData;
        if (data == null) {
            return 0;
        }
        return data.size();
    }

}
