/*
 * Phonebook tab that shows an expandable list of contacts grouped by group. A
 * `PhonebookGroupedClient` registered with the grid's phonebook manager reports changes; each
 * callback moves to the UI thread and updates the `PhonebookAdapterProvider` behind
 * `PhonebookAdapter`, which `RecyclerViewExpandableItemManager` wraps. Search swaps in a separate
 * `PhonebookSearchAdapter` fed by a `PhonebookContactsFilteredClient`, and clearing the query puts
 * the grouped adapter back. Two receivers registered in `onCreate` handle favorite toggles and a
 * local-contacts refresh flag. `onDestroyView` unsubscribes the clients and releases the list,
 * while `onDestroy` unregisters the receivers and shuts down the provider.
 */
package io.summa.coligo.softphone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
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
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;
import io.summa.coligo.grid.phonebook.clients.Phonebook;
import io.summa.coligo.grid.phonebook.clients.PhonebookContactsFiltered;
import io.summa.coligo.grid.phonebook.clients.PhonebookContactsFilteredClient;
import io.summa.coligo.grid.phonebook.clients.PhonebookEntityCallback;
import io.summa.coligo.grid.phonebook.clients.PhonebookGrouped;
import io.summa.coligo.grid.phonebook.clients.PhonebookGroupedClient;
import io.summa.coligo.grid.phonebook.local.LocalContact;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.PhonebookAdapter;
import io.summa.coligo.softphone.adapter.PhonebookAdapterProvider;
import io.summa.coligo.softphone.adapter.phonebook.search.PhonebookSearchAdapter;
import io.summa.coligo.softphone.adapter.phonebook.search.PhonebookSearchAdapterProvider;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

import java.security.GeneralSecurityException;
import java.util.Collection;

public class PhonebookFragment extends BaseFragment implements ISearchFragmentCallback {

    /**
     * Assigned by ButterKnife in `onCreateView`, nulled in `onDestroyView`; `initPhonebook` checks
     * it to tell whether a view exists.
     */
    @BindView(R.id.rvPhonebook)
    CustomRecyclerView recyclerView;

    @BindView(R.id.tvEmptyList)
    TextView tvEmptyList;

    private final String tag = PhonebookFragment.class.getSimpleName();

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Null until the first `initPhonebookGet`; `unregisterPhonebookClient` unsubscribes it but
     * leaves the field set.
     */
    private PhonebookGroupedClient client;
    private PhonebookAdapterProvider provider;
    private PhonebookAdapter adapter;

    @SuppressWarnings("rawtypes")
    private RecyclerViewExpandableItemManager manager;

    @SuppressWarnings("rawtypes")
    private RecyclerView.Adapter wrappedAdapter;

    /**
     * Set by `localContactActionsReceiver`. `refreshLocalContacts()` reads it, resets it to false
     * and rebuilds the list.
     */
    private boolean refreshLocalContacts;

    private Unbinder unbinder;

    private PhonebookContactsFilteredClient contactsFilteredClient;
    private PhonebookSearchAdapterProvider searchAdapterProvider;
    private PhonebookSearchAdapter searchAdapter;

// ------------------------------------------>

    private final BroadcastReceiver localContactActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The receiver only raises the flag. The rebuild waits until `initPhonebook` runs, on
            // tab selection or query clear.
            if ((intent != null) && (LocalContact.BROADCAST_ACTION_REFRESH.equals(intent.getAction()))) {
                refreshLocalContacts = true;
            }
        }
    };

    private final BroadcastReceiver contactActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((intent != null) && (PhonebookContact.BROADCAST_ACTION_FAVORITES.equals(intent.getAction()))) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    final String contactUUIDKey = PhonebookContact.BROADCAST_ACTION_FAVORITES_ID;
                    final String isFavoriteKey = PhonebookContact.BROADCAST_ACTION_FAVORITES_IS_FAVORITE;
                    final String contactUUID = extras.getString(contactUUIDKey);
                    // A missing flag extra reads as false, which un-favorites the contact.
                    final boolean favorite = extras.getBoolean(isFavoriteKey);

                    try {
                        // A lookup that throws `IllegalArgumentException`, or returns no contact
                        // for the UUID, is logged and the toggle is skipped.
                        final PhonebookContact phonebookContact = provider.getContact(contactUUID);

                        if (phonebookContact != null) {
                            provider.toggleFavorites(phonebookContact, favorite);
                        } else {
                            Log.e(tag, "Null contact obtained for UUID: " + contactUUID);
                        }
                    } catch (IllegalArgumentException exc) {
                        Log.e(tag, exc.getMessage(), exc);
                    }
                }
            }
        }
    };

    /**
     * Each client callback below posts its provider change through `runOnUiThread`, so adapter
     * changes happen on the main thread; nothing happens while the fragment has no activity.
     */
    private final DataClientInsertCallback insertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            Log.d(tag, "onInsert: ");

            if (getActivity() != null) {
                // An insert replaces the whole data set with the client's current snapshot, cast
                // to `PhonebookGrouped`.
                getActivity().runOnUiThread(() -> provider.setData((PhonebookGrouped) client.get()));
            }
        }
    };

    /**
     * Plain updates are only logged; changed items reach the provider through
     * `itemsUpdateCallback`.
     */
    private final DataClientUpdateCallback updateCallback = () -> Log.d(tag, "onUpdate: ");

    private final DataClientDeleteCallback deleteCallback = new DataClientDeleteCallback() {
        @Override
        public void onDelete() {
            Log.d(tag, "onDelete: ");

            if (getActivity() != null) {
                // A delete also reloads the full snapshot rather than removing single rows.
                getActivity().runOnUiThread(() -> provider.setData((PhonebookGrouped) client.get()));
            }
        }
    };

    private final DataClientItemsUpdateCallback itemsUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(tag, "onUpdate() called with: instances = [" + instances + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> provider.itemsUpdated(instances));
            }
        }
    };

    /**
     * Maps each entity event to one provider call. Contact-only events go to `childItemAdded` and
     * `childItemRemoved`, events with a group and position go to `itemAdded` and `itemRemoved`,
     * and group events go to `groupItemAdded` and `groupItemRemoved`.
     */
    private final PhonebookEntityCallback entityCallback = new PhonebookEntityCallback() {
        @Override
        public void onContactAdd(final PhonebookContact contact) {
            Log.d(tag, "onContactAdd() called with: contact = [" + contact + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> provider.childItemAdded(contact));
            }
        }

        @Override
        public void onContactAdd(final PhonebookGroup group, final PhonebookContact contact, final int position) {
            Log.d(tag, "onContactAdd() called with: group = [" + group + "], contact = [" + contact + "], position = [" + position + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> provider.itemAdded(group, contact, position));
            }
        }

        @Override
        public void onContactRemove(final PhonebookGroup group, final PhonebookContact contact, final int position) {
            Log.d(tag, "onContactRemove() called with: group = [" + group + "], contact = [" + contact + "], position = [" + position + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> provider.itemRemoved(group, contact, position));
            }
        }

        @Override
        public void onGroupRemove(final PhonebookGroup group, final int position) {
            Log.d(tag, "onGroupRemove() called with: group = [" + group + "], position = [" + position + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> provider.groupItemRemoved(group, position));
            }
        }

        @Override
        public void onContactRemove(final PhonebookContact usercontact) {
            Log.d(tag, "onContactRemove() called with: ucontactser = [" + usercontact + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> provider.childItemRemoved(usercontact));
            }
        }

        @Override
        public void onGroupAdd(final PhonebookGroup group) {
            Log.d(tag, "onGroupAdd() called with: group = [" + group + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> provider.groupItemAdded(group));
            }
        }

    };

    /* Phonebook search / filtering */
    private final DataClientItemsUpdateCallback itemsSearchUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(tag, "onUpdate() called with: instances = [" + instances + "]");

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> searchAdapterProvider.itemsUpdated(instances));
            }
        }
    };

    private final DataClientInsertCallback itemsSearchInsertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            Log.d(tag, "itemsSearchInsertCallback onInsert: ");

            if (getActivity() != null) {
                // Inserts reload the whole filtered snapshot into the search provider.
                getActivity().runOnUiThread(() -> searchAdapterProvider.setData((PhonebookContactsFiltered) contactsFilteredClient.get()));
            }
        }
    };

// <------------------------------------------

    public PhonebookFragment() {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Both receivers are registered on the activity as not exported, so they receive no
            // broadcasts from other apps. `onDestroy` unregisters them.
            final IntentFilter intentFilter = new IntentFilter(PhonebookContact.BROADCAST_ACTION_FAVORITES);
            ContextCompat.registerReceiver(getActivity(), contactActionsReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            final IntentFilter refreshFilter = new IntentFilter(LocalContact.BROADCAST_ACTION_REFRESH);
            ContextCompat.registerReceiver(getActivity(), localContactActionsReceiver, refreshFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.phonebook_fragment_layout, container, false);

        // Binding must come before `initRecyclerView`, which uses `recyclerView` and
        // `tvEmptyList`.
        unbinder = ButterKnife.bind(this, rootView);

        // The list and provider are built before the client subscribes, so the client's callbacks
        // find a provider to update.
        initRecyclerView(savedInstanceState);
        initPhonebookGet();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Local contacts are reloaded on every resume, subject to the onboarding check in
        // `loadLocalContacts`.
        loadLocalContacts();
    }

    @Override
    public void onDestroy() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.unregisterReceiver(contactActionsReceiver);
            activity.unregisterReceiver(localContactActionsReceiver);
        }

        if (provider != null) {
            // The provider lives until the fragment itself is destroyed, not just its view.
            provider.shutdown();
        }

        super.onDestroy();
    }

// ------------------------------------------>

    @SuppressWarnings("unchecked")
    void initRecyclerView(final Bundle savedInstanceState) {
        // Builds a fresh layout manager, expandable item manager, provider and adapter.
        // `savedInstanceState` lets the item manager restore its expanded state;
        // `refreshLocalContacts` passes null for a clean rebuild.
        layoutManager = new LinearLayoutManager(getContext());

        manager = new RecyclerViewExpandableItemManager(savedInstanceState);

        try {
            // If construction throws, the failure is only logged and setup continues.
            provider = new PhonebookAdapterProvider(getActivity(), manager);
        } catch (IllegalStateException | IllegalArgumentException exc) {
            Log.e(tag, exc.getMessage(), exc);
        }

        adapter = new PhonebookAdapter(provider);
        recyclerView.setLayoutManager(layoutManager);
        // `tvEmptyList` is handed to the list as its empty view.
        recyclerView.setEmptyView(tvEmptyList);

        // The wrapped adapter, not `adapter` itself, is what the list shows;
        // `refreshLocalContacts` restores this same object after a search.
        wrappedAdapter = manager.createWrappedAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);

        // All groups start expanded.
        manager.setDefaultGroupsExpandedState(true);
        manager.attachRecyclerView(recyclerView);
    }

    void initPhonebook() {
        // After `onDestroyView` the view is gone, so a tab selection or query clear does nothing.
        if (recyclerView == null) {
            return;
        }
        refreshLocalContacts();
    }

    void initPhonebookGet() {
        // Each call creates a new client with five subscriptions; `unregisterPhonebookClient`
        // removes the same five.
        client = new PhonebookGroupedClient();
        client.subscribe(insertCallback);
        client.subscribe(updateCallback);
        client.subscribe(deleteCallback);
        client.subscribe(itemsUpdateCallback);
        client.subscribe(entityCallback);

        getGrid().getPhonebookManager().registerClient(client);
    }

// ------------------------------------------>

    private void initSearchRecyclerView() {

        // The search client and adapter are created when missing and reused. Later calls only
        // swap the search adapter back into the list.
        if (contactsFilteredClient == null) {
            // The filtered client is created once per view and nulled in `onDestroyView`.
            contactsFilteredClient = new PhonebookContactsFilteredClient();
            contactsFilteredClient.subscribe(itemsSearchUpdateCallback);
            contactsFilteredClient.subscribe(itemsSearchInsertCallback);

            getGrid().getPhonebookManager().registerClient(contactsFilteredClient);
        }

        if (searchAdapter == null) {
            // The search provider and adapter are created once, and only then is the initial
            // filtered data requested.
            searchAdapterProvider = new PhonebookSearchAdapterProvider(getContext());
            searchAdapter = new PhonebookSearchAdapter(searchAdapterProvider);

            initPhonebookSearchGet();
        }

        // This replaces the grouped adapter; `refreshLocalContacts` puts `wrappedAdapter` back.
        recyclerView.setAdapter(searchAdapter);
    }

    void initPhonebookSearchGet() {
        contactsFilteredClient.obtain(new DataProviderObtainingCallback<Phonebook>() {
            @Override
            public void onSuccess(final Phonebook phonebook) {
                // Data arrives asynchronously, so the search adapter is set again once it is
                // filled, if the list is still showing the search results.
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    searchAdapterProvider.setData((PhonebookContactsFiltered) phonebook);
                    if (recyclerView != null && recyclerView.getAdapter() == searchAdapter) {
                        recyclerView.setAdapter(searchAdapter);
                    }
                });
            }

            @Override
            public void onError(final String message) {
                // On error the search list keeps whatever data it already had.
                Log.d(tag, "onError() called with: message = [" + message + "]");
            }
        });
    }

    /**
     * Passes the query to the {@link #searchAdapter}, if it has been created.
     *
     * @param query text to search for.
     */
    private void handlePhonebookSearch(final String query) {
        // Queries typed before `initializeSearch` has run are ignored.
        if (searchAdapter != null) {
            searchAdapter.search(query);
        }
    }

// <------------------------------------------

    public void phonebookTabSelected() {
        // Selecting the tab either rebuilds the list when a refresh is pending or restores the
        // grouped adapter.
        initPhonebook();
    }

// ------------------------------------------>

    /** Removes this fragment's listeners from the phonebook client and unregisters it. */
    private void unregisterPhonebookClient() {
        if (client != null) {
            client.unsubscribe(insertCallback);
            client.unsubscribe(updateCallback);
            client.unsubscribe(deleteCallback);
            client.unsubscribe(itemsUpdateCallback);
            client.unsubscribe(entityCallback);

            getGrid().getPhonebookManager().unregisterClient(client);
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown order: unsubscribe both clients, release the item manager, detach the adapter
        // from the list, then release the wrapped adapter chain.
        super.onDestroyView();

        unregisterPhonebookClient();

        if (contactsFilteredClient != null) {
            contactsFilteredClient.unsubscribe(itemsSearchUpdateCallback);
            contactsFilteredClient.unsubscribe(itemsSearchInsertCallback);

            getGrid().getPhonebookManager().unregisterClient(contactsFilteredClient);
            // Nulling the client makes the next `initSearchRecyclerView` create and register a new
            // one.
            contactsFilteredClient = null;
        }

        if (manager != null) {
            manager.release();
            manager = null;
        }

        if (recyclerView != null) {
            // The item animator is cleared and the adapter detached before
            // `WrapperAdapterUtils.releaseAll` releases the wrappers below.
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

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

// <------------------------------------------

// ------------------------------------------>

    @Override
    public void onVisibilityChanged(final boolean visible) {
        super.onVisibilityChanged(visible);

        // A client is created here only if none was ever created; an existing one is not
        // re-subscribed.
        if (visible && client == null) {
            initPhonebookGet();
        }
    }

// <------------------------------------------

    @Override
    public void initializeSearch() {
        initSearchRecyclerView();
    }

    @Override
    public void onQueryTextChange(final String queryText) {
        handlePhonebookSearch(queryText);
    }

    @Override
    public void onQueryClear() {
        // Clearing the query leaves search and returns to the grouped list through the same path
        // as tab selection.
        initPhonebook();
    }

// <------------------------------------------

// ------------------------------------------>

    private void loadLocalContacts() {
        final String noOnboardingKey = SharedPreferencesAppManager.PREF_SHOW_ONBOARDING;
        final SharedPreferencesAppManager appManager = new SharedPreferencesAppManager(getContext());
        // Despite its name, `noOnboarding` holds the `PREF_SHOW_ONBOARDING` value. It defaults to
        // true when the preference is absent or the read fails.
        boolean noOnboarding = true;

        try {
            noOnboarding = appManager.getBooleanSharedPreference(noOnboardingKey, true);
        } catch (GeneralSecurityException exc) {
            Log.e(tag, exc.getMessage(), exc);
        }

        // The provider is initialized only after onboarding is done. For example, after the
        // onboarding ready button stores false, the next resume calls `initialize` and then
        // `loadLocalContacts`.
        if (!noOnboarding) {
            provider.initialize();
        }

        // Contacts load only if the provider is initialized, whether by the call above or earlier.
        if (provider.isInitialized()) {
            provider.loadLocalContacts();
        }
    }

// <------------------------------------------

    /**
     * Rebuilds the phonebook list if a refresh was requested, otherwise restores the grouped adapter.
     */
    private void refreshLocalContacts() {

        // The flag is reset first. Then the old client is unsubscribed, the item manager released
        // and the provider shut down, before `initRecyclerView(null)` rebuilds everything without
        // saved expanded state. A new client is subscribed and local contacts reloaded last.
        if (refreshLocalContacts) {
            refreshLocalContacts = false;

            unregisterPhonebookClient();

            if (manager != null) {
                // The manager is released but not nulled here; `initRecyclerView` replaces it
                // right after.
                manager.release();
            }

            if (provider != null) {
                provider.shutdown();
            }

            initRecyclerView(null);
            initPhonebookGet();
            loadLocalContacts();
        } else {
            // Without a pending refresh this only swaps the grouped adapter back in, undoing a
            // search.
            recyclerView.setAdapter(wrappedAdapter);
        }
    }
}
