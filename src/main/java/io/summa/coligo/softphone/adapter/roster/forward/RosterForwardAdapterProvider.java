/*
 * Holds the list of roster users shown for call forwarding and tells its adapter when that list or
 * single entries change. The full list comes from a RosterUsersFiltered source. A search replaces
 * the shown list with that source's result, and a tap on a row reaches the forward callback
 * through forwardCall. The adapter's constructor sets the adapter field, so the adapter must exist
 * before any data or update method runs.
 */
package io.summa.coligo.softphone.adapter.roster.forward;

import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterUsersFiltered;
import io.summa.coligo.softphone.adapter.ISearchAdapterProvider;
import io.summa.coligo.softphone.fragment.call.callback.RosterForwardCallback;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class RosterForwardAdapterProvider implements ISearchAdapterProvider<RosterUser> {

    public static final String TAG = RosterForwardAdapterProvider.class.getSimpleName();

    private RosterForwardAdapter mAdapter;

    /**
     * The list starts empty rather than null, and each setData overload replaces it. The null
     * checks below cover a null list passed in.
     */
    private List<RosterUser> mUsers;

    private RosterUsersFiltered mRosterUsersFiltered;

    private RosterForwardCallback mRosterForwardCallback;

    public RosterForwardAdapterProvider(RosterForwardCallback callback) {
        mRosterForwardCallback = callback;
        mUsers = new LinkedList<>();
    }

    public void setData(RosterUsersFiltered users) {
        this.mRosterUsersFiltered = users;
        this.mUsers = users.getAllUsers();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Search results arrive through this overload. It leaves the filtered source untouched, so
     * later searches still run against that source.
     */
    public void setData(List<RosterUser> searchResult) {
        this.mUsers = searchResult;
        mAdapter.notifyDataSetChanged();
    }

    public void setAdapter(RosterForwardAdapter adapter) {
        this.mAdapter = adapter;
    }

    @Override
    public int getItemCount() {
        return mUsers == null ? 0 : mUsers.size();
    }

    @Override
    public RosterUser getItem(int position) {
        if (mUsers == null || mUsers.isEmpty()) return null;
        return mUsers.get(position);
    }

    /**
     * This does nothing until the RosterUsersFiltered overload of setData has run.
     */
    public void search(String query) {
        if (mRosterUsersFiltered != null) {
            setData(mRosterUsersFiltered.search(query));
        }
    }

    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> updatedItems) {
        // Items that are not a RosterUser are skipped. For each updated user, only the first equal
        // row is redrawn, and the list itself is left unchanged.
        for (PersistableModel item : updatedItems) {
            if (item instanceof RosterUser) {
                RosterUser user = (RosterUser) item;
                for (int i = 0; i < mUsers.size(); i++) {
                    if (user.equals(mUsers.get(i))) {
                        mAdapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rows are matched by their ID field value rather than by equals. With no break, every row
     * carrying that ID is replaced and redrawn.
     */
    public void updateItem(RosterUser value) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getFieldValue(RosterUser.ID).equals(value.getFieldValue(RosterUser.ID))) {
                mUsers.set(i, value);
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    public void forwardCall(RosterUser user) {
        mRosterForwardCallback.onRosterForwardCall(user);
    }
}
