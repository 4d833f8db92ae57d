/*
 * Shows the roster as an expandable, grouped list in a recycler view, and can swap that list for a
 * flat search list. onCreateView binds the views, builds the grouped adapter chain (the expandable
 * item manager wraps RosterAdapter, which reads from RosterAdapterProvider) and registers a
 * grouped roster client. That client's callbacks post their data changes to the UI thread before
 * they touch the provider. initializeSearch creates a filtered client and the search adapter the
 * first time it runs, then switches the recycler to the search adapter; onQueryClear and
 * rosterTabSelected switch it back. onDestroy unsubscribes and unregisters both clients and
 * releases the manager and adapters.
 */
package io.summa.coligo.softphone.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import io.summa.coligo.grid.data.DataClientDeleteCallback;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.data.DataClientUpdateCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUpdateListener;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.clients.RosterEntityCallback;
import io.summa.coligo.grid.roster.clients.RosterGroupedClient;
import io.summa.coligo.grid.roster.clients.RosterUsersFiltered;
import io.summa.coligo.grid.roster.clients.RosterUsersFilteredClient;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.RosterAdapter;
import io.summa.coligo.softphone.adapter.RosterAdapterProvider;
import io.summa.coligo.softphone.adapter.roster.search.RosterSearchAdapter;
import io.summa.coligo.softphone.adapter.roster.search.RosterSearchAdapterProvider;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

import java.util.Collection;

public class RosterFragment extends BaseFragment implements ISearchFragmentCallback {

    public static final String TAG = RosterFragment.class.getSimpleName();

    /**
     * Filled in by ButterKnife.bind in onCreateView and cleared by the unbinder in onDestroyView;
     * onDestroy also nulls recyclerView.
     */
    @BindView(R.id.rvRoster)
    CustomRecyclerView recyclerView;
    @BindView(R.id.tvEmptyList)
    TextView tvEmptyList;

    /**
     * Keeps the expand and collapse state of the groups; it is released and rebuilt each time
     * initRecyclerView runs.
     */
    private RecyclerViewExpandableItemManager manager;
    private RosterAdapterProvider provider;
    private RosterAdapter adapter;
    /**
     * The adapter the recycler shows in grouped mode; initRoster reinstalls it to leave search
     * mode.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Created once per fragment instance, not once per view, so a view that is created again does
     * not subscribe or register a second client.
     */
    private RosterGroupedClient client;

    /**
     * The search objects are created on the first initializeSearch and reused by later searches.
     */
    private RosterSearchAdapter rosterSearchAdapter;
    private RosterUsersFilteredClient rosterUsersFilteredClient;
    private RosterSearchAdapterProvider searchAdapterProvider;

    private Unbinder mUnbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment machinery adds the returned view to the
        // container.
        final View view = inflater.inflate(R.layout.roster_fragment_layout, container, false);
        // Binding has to come before initRecyclerView, which dereferences recyclerView and
        // tvEmptyList.
        mUnbinder = ButterKnife.bind(this, view);
        initRecyclerView(savedInstanceState);
        initRosterGet();
        return view;
    }

    /**
     * Runs on every view creation, so it first releases the manager and wrapped adapter left from
     * an earlier view before building new ones; savedInstanceState lets the new manager restore
     * the saved expanded state.
     */
    void initRecyclerView(Bundle savedInstanceState) {
        layoutManager = new LinearLayoutManager(getContext());
        if (manager != null) {
            manager.release();
        }
        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
        }
        manager =  new RecyclerViewExpandableItemManager(savedInstanceState);
        this.provider = new RosterAdapterProvider(getContext(), this.manager);
        adapter = new RosterAdapter(provider);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setEmptyView(tvEmptyList);
        // The recycler is given the wrapped adapter, not RosterAdapter itself, so the manager can
        // translate flat positions into group and child positions.
        wrappedAdapter = manager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);
        // Groups start expanded unless saved state says otherwise.
        manager.setDefaultGroupsExpandedState(true);
        manager.attachRecyclerView(recyclerView);
    }

    /**
     * Leaves search mode by restoring the grouped adapter; the null check covers calls that arrive
     * after the view has been unbound or destroyed.
     */
    void initRoster() {
        if (recyclerView == null) return;

        recyclerView.setAdapter(wrappedAdapter);
    }

    void initRosterGet() {
        // Guards against registering a second client when onCreateView runs again for the same
        // fragment.
        if (client == null) {
            client = new RosterGroupedClient();
            client.subscribe(insertCallback);
            client.subscribe(updateCallback);
            client.subscribe(deleteCallback);
            client.subscribe(itemsUpdateCallback);
            client.subscribe(entityCallback);
            // The same client is unsubscribed and unregistered in onDestroy.
            getGrid().getRosterManager().registerClient(client);
        }

    }

    /**
     * Creates the filtered client and the search adapter only when they are still null, then
     * always switches the recycler to search results, even on repeated calls.
     */
    private void initSearchRecyclerView() {
        if (rosterUsersFilteredClient == null) {
            rosterUsersFilteredClient = new RosterUsersFilteredClient();
            rosterUsersFilteredClient.subscribe(itemsSearchUpdateCallback);
            rosterUsersFilteredClient.subscribe(itemsSearchInsertCallback);
            getGrid().getRosterManager().registerClient(rosterUsersFilteredClient);
        }
        // initRosterSearchGet runs only when the adapter is first built, so a repeated search does
        // not fetch the data again.
        if (rosterSearchAdapter == null) {
            searchAdapterProvider = new RosterSearchAdapterProvider(getContext());
            rosterSearchAdapter = new RosterSearchAdapter(searchAdapterProvider);
            initRosterSearchGet();
        }

        recyclerView.setAdapter(rosterSearchAdapter);
    }

    /**
     * Fetches the filtered roster asynchronously; the result is cast to RosterUsersFiltered and
     * replaces the search provider's data.
     */
    void initRosterSearchGet() {
        rosterUsersFilteredClient.obtain(new DataProviderObtainingCallback<Roster>() {
            @Override
            public void onSuccess(Roster result) {
                searchAdapterProvider.setData((RosterUsersFiltered) result);
                // The adapter is reset only if search is still showing, so a result that arrives
                // after the search was cleared does not take over the grouped list; setting the
                // same adapter again forces a full rebind.
                if (recyclerView != null && recyclerView.getAdapter() == rosterSearchAdapter)
                    recyclerView.setAdapter(rosterSearchAdapter);
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError() called with: message = [" + error + "]");
            }
        });
    }

    /**
     * Refreshes whichever adapters exist after a roster-wide change; it is skipped while the
     * activity is finishing, and the redraw is posted to the UI thread.
     */
    RosterUpdateListener rosterUpdateListener = new RosterUpdateListener() {
        @Override
        public void onRosterUpdate() {

            if (isActivityFinishing()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    if (rosterSearchAdapter != null)
                        rosterSearchAdapter.notifyDataSetChanged();
                }
            });
        }

        // Full-roster notifications are ignored.
        @Override
        public void onRosterFull() {

        }
    };

    /**
     * Roster-wide updates reach this fragment only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        getGrid().getRosterManager().subscribe(rosterUpdateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        getGrid().getRosterManager().unsubscribe(rosterUpdateListener);
    }

    /**
     * Reloads the whole grouped data set from the client after an insert; client is nulled in
     * onDestroy, hence the check on the UI thread.
     */
    private final DataClientInsertCallback insertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            Log.d(TAG, "onInsert: ");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (provider != null && client != null) {
                            provider.setData(client.get());
                        }
                    }
                });
        }
    };

    /**
     * Only logs; item-level changes arrive through itemsUpdateCallback instead.
     */
    private final DataClientUpdateCallback updateCallback = new DataClientUpdateCallback() {
        @Override
        public void onUpdate() {
            Log.d(TAG, "onUpdate: ");
        }
    };

    /**
     * Handles a delete the same way as an insert, by replacing the provider's data with the
     * client's current contents.
     */
    private final DataClientDeleteCallback deleteCallback = new DataClientDeleteCallback() {
        @Override
        public void onDelete() {
            Log.d(TAG, "DataClientDeleteCallback onDelete: ");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (provider != null && client != null) {
                            provider.setData(client.get());
                        }
                    }
                });
        }
    };

    /**
     * Hands only the changed models to the provider instead of reloading everything.
     */
    private final DataClientItemsUpdateCallback itemsUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(TAG, "onUpdate() called with: instances = [" + instances + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.itemsUpdated(instances);
                    }
                });
        }
    };

    /**
     * Forwards each structural change to the matching provider method, using the group and
     * position the roster supplies; each call is posted to the UI thread and dropped when the
     * fragment has no activity.
     */
    private final RosterEntityCallback entityCallback = new RosterEntityCallback() {

        @Override
        public void onUserAdd(final RosterUser user) {
            Log.d(TAG, "onUserAdd() called with: user = [" + user + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.childItemAdded(user);
                    }
                });
        }

        @Override
        public void onUserAdd(final RosterGroup group, final RosterUser user, final int position) {
            Log.d(TAG, "onUserAdd() called with: group = [" + group + "], user = [" + user + "], position = [" + position + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.itemAdded(group, user, position);
                    }
                });
        }

        @Override
        public void onUserRemove(final RosterGroup group,
                                 final RosterUser user,
                                 final int position) {
            Log.d(TAG, "onUserRemove() called with: group = [" + group + "], user = [" + user + "], position = [" + position + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.itemRemoved(group, user, position);
                    }
                });
        }

        @Override
        public void onGroupRemove(final RosterGroup group, final int position) {
            Log.d(TAG, "onGroupRemove() called with: group = [" + group + "], position = [" + position + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.groupItemRemoved(group, position);
                    }
                });
        }

        @Override
        public void onUserRemove(final RosterUser user) {
            Log.d(TAG, "onUserRemove() called with: user = [" + user + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.childItemRemoved(user);
                    }
                });
        }

        @Override
        public void onGroupAdd(final RosterGroup group) {
            Log.d(TAG, "onGroupAdd() called with: group = [" + group + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.groupItemAdded(group);
                    }
                });
        }
    };

    /**
     * Applies changed models to the search provider on the UI thread.
     */
    private final DataClientItemsUpdateCallback itemsSearchUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(TAG, "onUpdate() called with: instances = [" + instances + "]");
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchAdapterProvider.itemsUpdated(instances);
                    }
                });
        }
    };

    /**
     * The snapshot is built on the callback thread, so the UI thread then works on a fixed list
     * that replaces the search data.
     */
    private DataClientInsertCallback itemsSearchInsertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            Log.d(TAG, "itemsSearchInsertCallback onInsert: ");
            if (getActivity() != null) {
                // Copy the users off the client before handing them to the UI thread
                final RosterUsersFiltered roster = new RosterUsersFiltered();
                roster.addUsers(rosterUsersFilteredClient.get().getUsers());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchAdapterProvider.setData(roster);
                    }
                });
            }
        }
    };

    /**
     * Queries are ignored until initializeSearch has created the search adapter.
     */
    private void handleRosterSearch(String query) {
        if (rosterSearchAdapter != null) {
            rosterSearchAdapter.search(query);
        }
    }

    /**
     * Tears down in this order: clients first, so no new data reaches the provider, then the
     * manager, then the recycler, and last the wrapped adapter chain.
     */
    @Override
    public void onDestroy() {

        if (client != null) {
            client.unsubscribe(insertCallback);
            client.unsubscribe(updateCallback);
            client.unsubscribe(deleteCallback);
            client.unsubscribe(itemsUpdateCallback);
            client.unsubscribe(entityCallback);
            getGrid().getRosterManager().unregisterClient(client);
            client = null;
        }

        if (rosterUsersFilteredClient != null) {
            rosterUsersFilteredClient.unsubscribe(itemsSearchUpdateCallback);
            rosterUsersFilteredClient.unsubscribe(itemsSearchInsertCallback);
            getGrid().getRosterManager().unregisterClient(rosterUsersFilteredClient);
        }

        if (manager != null) {
            manager.release();
            manager = null;
        }

        if (recyclerView != null) {
            // Detaching the animator and adapter from the recycler before releaseAll keeps it from
            // drawing with an adapter that has been released.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;

        super.onDestroy();
    }

    /**
     * Called from outside when the roster tab is chosen, so the grouped list comes back even if
     * search was showing.
     */
    public void rosterTabSelected() {
        initRoster();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields; recyclerView may already be null from onDestroy.
        if (mUnbinder != null)
            mUnbinder.unbind();
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
    }

    /**
     * Search-callback entry point that switches to search results.
     */
    @Override
    public void initializeSearch() {
        initSearchRecyclerView();
    }

    @Override
    public void onQueryTextChange(String newText) {
        handleRosterSearch(newText);
    }

    /**
     * Clearing the query returns to the grouped roster rather than emptying the search list.
     */
    @Override
    public void onQueryClear() {
        initRoster();
    }
}
