/*
 * Shows a searchable list of roster users that a call can be forwarded to, under a toolbar whose
 * back arrow behaves like the system back button. onCreateView binds the views and builds the
 * adapter, its provider, a presence observer and a filtered roster client. onStart then clears the
 * query, subscribes the observer and an insert callback, and registers the client with the roster
 * manager; onStop undoes those steps. Each insert notification reloads the filtered roster into
 * the provider, presence changes refresh single rows, and typed text goes to the adapter's search.
 * The host activity's RosterForwardCallback is handed to the adapter provider.
 */
package io.summa.coligo.softphone.fragment.call;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.roster.clients.RosterUsersFiltered;
import io.summa.coligo.grid.roster.clients.RosterUsersFilteredClient;
import io.summa.coligo.grid.roster.presence.RosterUserPresenceObserver;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.roster.forward.RosterForwardAdapter;
import io.summa.coligo.softphone.adapter.roster.forward.RosterForwardAdapterProvider;
import io.summa.coligo.softphone.fragment.BaseFragment;
import io.summa.coligo.softphone.fragment.call.callback.RosterForwardCallback;
import io.summa.coligo.softphone.widget.CustomRecyclerView;
import io.summa.coligo.softphone.widget.SearchableEditText;

public class RosterForwardFragment extends BaseFragment {

    public static final String TAG = RosterForwardFragment.class.getSimpleName();

    /**
     * ButterKnife.bind fills these in onCreateView, and the unbinder sets them back to null in
     * onDestroyView. Code that can run after the view is gone therefore checks them for null.
     */
    @BindView(R.id.rvRoster)
    CustomRecyclerView mRecyclerView;
    @BindView(R.id.etRosterSearch)
    SearchableEditText mSearchableEditText;
    @BindView(R.id.tvEmptyList)
    TextView mTVEmptyList;
    @BindView(R.id.searchPanel)
    View mVSearchPanel;
    @BindView(R.id.tbRosterForwardFragment)
    Toolbar mToolbar;

    private Unbinder mUnbinder;
    /**
     * Holds the roster data shown by mRosterForwardSearchAdapter. It exists only after init has
     * run, so the presence callback checks it for null.
     */
    private RosterForwardAdapterProvider mRosterForwardSearchAdapterProvider;
    private RosterForwardAdapter mRosterForwardSearchAdapter;
    private RosterForwardCallback mRosterForwardCallback;

    //region observer
    private RosterUserPresenceObserver mPresenceObserver;
    /**
     * Sends every text edit to the adapter's search, and treats a clear as an empty query.
     */
    private SearchableEditText.SearchableListener searchableListener =
            new SearchableEditText.SearchableListener() {
                @Override
                public void onTextChanged(CharSequence text) {
                    handleRosterSearch(text.toString());
                }

                @Override
                public void onClearText() {
                    handleRosterSearch("");
                }

                @Override
                public void onFocusChanged(boolean gainFocus) {

                }
            };
    /**
     * Fired by the filtered roster client when data is inserted. The reload touches the adapter
     * and the recycler view, so it is posted to the UI thread.
     */
    private DataClientInsertCallback dataClientInsertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initRosterSearchGet();
                }
            });
        }
    };
    //endregion

    public static RosterForwardFragment newInstance() {
        RosterForwardFragment fragment = new RosterForwardFragment();
        return fragment;
    }

    /**
     * Created in init, so onStart and initRosterSearchGet need onCreateView to have run first;
     * onStop checks it for null.
     */
    private RosterUsersFilteredClient mRosterUsersFilteredClient;

    /**
     * Fails at once with a ClassCastException naming the host if the activity does not implement
     * RosterForwardCallback. That callback is needed later, when init builds the adapter provider.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mRosterForwardCallback = (RosterForwardCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString() + " must implement " + RosterForwardCallback.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.roster_forward_fragment_layout, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        init();
        return view;
    }

    /**
     * Runs from onCreateView right after binding, so every bound view is non-null here. The host
     * must be an AppCompatActivity, because the toolbar is installed as its support action bar.
     */
    private void init() {
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        mVSearchPanel.setBackgroundColor(getResources().getColor(R.color.slate_grey));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setEmptyView(mTVEmptyList);
        // The provider receives the host's forward callback and serves as the adapter's data
        // source; both are rebuilt each time the view is created.
        mRosterForwardSearchAdapterProvider = new RosterForwardAdapterProvider(mRosterForwardCallback);
        mRosterForwardSearchAdapter = new RosterForwardAdapter(mRosterForwardSearchAdapterProvider);
        mRecyclerView.setAdapter(mRosterForwardSearchAdapter);

        mPresenceObserver = new RosterUserPresenceObserver() {
            @Override
            public void onUserAvailabilityChange(final RosterUser user, boolean availabilityState) {

            }

            // Only the String variant does anything. It posts a row update for the changed user to
            // the UI thread, and skips it if the provider does not exist yet.
            @Override
            public void onUserAvailabilityChange(final RosterUser user, String availabilityState) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRosterForwardSearchAdapterProvider != null) {
                            mRosterForwardSearchAdapterProvider.updateItem(user);
                        }
                    }
                });
            }
        };
        mSearchableEditText.setListener(searchableListener);
        mRosterUsersFilteredClient = new RosterUsersFilteredClient();
    }

    /**
     * Unbinding nulls every bound view field, which is why resetSearch and the load callback check
     * their views for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    /**
     * Does nothing until init has created the adapter.
     */
    private void handleRosterSearch(String text) {
        if (mRosterForwardSearchAdapter != null) {
            mRosterForwardSearchAdapter.search(text);
        }
    }

    /**
     * Asks the client for the current roster. On success the result is cast to
     * RosterUsersFiltered, so the client must deliver that type. The result is stored in the
     * provider, and the adapter is set again on the recycler view so it redraws with the new data.
     * Errors are only logged.
     */
    void initRosterSearchGet() {
        mRosterUsersFilteredClient.obtain(new DataProviderObtainingCallback<Roster>() {
            @Override
            public void onSuccess(Roster roster) {
                mRosterForwardSearchAdapterProvider
                        .setData((RosterUsersFiltered) roster);
                if (mRecyclerView != null) {
                    mRecyclerView.setAdapter(mRosterForwardSearchAdapter);
                }
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError() called with: message = [" + error + "]");
            }
        });
    }

    /**
     * The search field is cleared first, so each time the fragment starts the query is empty. Both
     * observers are subscribed before the client is registered with the roster manager.
     */
    @Override
    public void onStart() {
        super.onStart();
        resetSearch();
        mRosterUsersFilteredClient.subscribe(mPresenceObserver);
        mRosterUsersFilteredClient.subscribe(dataClientInsertCallback);
        getGrid().getRosterManager().registerClient(mRosterUsersFilteredClient);
    }

    /**
     * Mirrors onStart, so presence and insert events stop reaching the fragment while it is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mRosterUsersFilteredClient != null) {
            mRosterUsersFilteredClient.unsubscribe(mPresenceObserver);
            mRosterUsersFilteredClient.unsubscribe(dataClientInsertCallback);
            getGrid().getRosterManager().unregisterClient(mRosterUsersFilteredClient);
        }
    }

    public void resetSearch() {
        if (mSearchableEditText != null) {
            mSearchableEditText.getText().clear();
        }
    }
}
