/*
 * Shows the call history list, filtered by the current search text. onCreateView binds the views,
 * and initRecyclerView registers a new CallLogSearchClient with the call log manager. When that
 * client reports inserted data, the filtered result goes to the adapter provider and the adapter
 * is attached. The CallLogListener is subscribed only between onStart and onStop. Search callbacks
 * store the query in queryString so that later refreshes re-run the same filter. Each callback
 * from the manager or helper posts its adapter work through runOnUiThread and skips it when the
 * activity is gone.
 */
package io.summa.coligo.softphone.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.summa.coligo.grid.callhistory.CallLog;
import io.summa.coligo.grid.callhistory.CallLogHelper;
import io.summa.coligo.grid.callhistory.CallLogListener;
import io.summa.coligo.grid.callhistory.ICallLogManager;
import io.summa.coligo.grid.callhistory.clients.CallHistoryFiltered;
import io.summa.coligo.grid.callhistory.clients.CallLogEntityCallback;
import io.summa.coligo.grid.callhistory.clients.CallLogSearchClient;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.LinearLayoutManagerWrapper;
import io.summa.coligo.softphone.adapter.calllog.search.CallListSearchAdapter;
import io.summa.coligo.softphone.adapter.calllog.search.CallListSearchAdapterProvider;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

@SuppressWarnings("ALL")
public class CallHistoryFragment extends BaseFragment implements ISearchFragmentCallback {
    public static final String TAG = "CallHistoryFragment";


    /**
     * Holds the last query and starts empty. onResume and the listener callbacks re-search with
     * it, while initializeSearch and onQueryClear reset it to "".
     */
    private String queryString = "";
    @BindView(R.id.rvCallHistory)
    CustomRecyclerView recyclerView;
    @BindView(R.id.llEmptyList)
    LinearLayout llEmptyList;


    /**
     * Reacts only to added entries and full-list loads by re-running the current search. Removals
     * and updates are ignored here, so the list refreshes for them only through the search client
     * or onResume.
     */
    CallLogListener mCallLogListener = new CallLogListener() {
        @Override
        public void onCallLogAdded(CallLog callLog) {
            Log.d(TAG, "onCallLogAdded: mCallLogListener");
            FragmentActivity activity = getActivity();
            // The search is posted to the main thread because it changes the adapter, and it is
            // dropped when the host activity is absent or finishing.
            if (isActivityFinishing() || activity == null) {
                return;
            } else {
                activity.runOnUiThread(() -> searchAdapterProvider.search(queryString));
            }
        }

        @Override
        public void onCallLogList() {
            Log.d(TAG, "onCallLogList: mCallLogListener");
            if (isActivityFinishing()) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> searchAdapterProvider.search(queryString));
            }
        }

        @Override
        public void onCallLogRemoved(CallLog callLog) {
        }

        @Override
        public void onError() {
            Log.e(TAG, "Error");
        }

        @Override
        public void onCallLogUpdated(CallLog callLog) {
        }
    };

    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;
    private CallListSearchAdapterProvider searchAdapterProvider;
    private CallListSearchAdapter searchAdapter;
    private CallLogHelper callLogHelper;
    /**
     * Replaced by a new instance each time initRecyclerView runs; onDestroy unregisters whichever
     * instance is current.
     */
    private CallLogSearchClient callLogSearchClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.call_history_fragment_layout, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        initRecyclerView();
        // The provider and adapter are created after initRecyclerView has already registered the
        // search client. The callbacks therefore null-check them, and the first
        // notifyDataSetChanged in initRecyclerView is skipped.
        searchAdapterProvider = new CallListSearchAdapterProvider(getActivity());
        callLogHelper = CallLogHelper.getInstance();
        searchAdapter = new CallListSearchAdapter(searchAdapterProvider);
        // Both helper events only redraw existing rows with notifyDataSetChanged; they do not
        // re-run the search.
        callLogHelper.registerCallback(new CallLogHelper.CallHistoryCallback() {
            @Override
            public void onFullyInitialized() {
                Log.d(TAG, "onFullyInitialized: ");
                FragmentActivity activity = getActivity();
                if (isActivityFinishing() || activity == null) {
                    return;
                } else {
                    activity.runOnUiThread(() -> searchAdapter.notifyDataSetChanged());
                }
            }

            @Override
            public void onNewContact() {
                Log.d(TAG, "onNewContact: ");
                FragmentActivity activity = getActivity();
                if (isActivityFinishing() || activity == null) {
                    return;
                } else {
                    activity.runOnUiThread(() -> searchAdapter.notifyDataSetChanged());
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unsubscribe in onStop, so the listener gets call log events only while
        // the fragment is started.
        getGrid().getCallLogManager().subscribe(mCallLogListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the stored query so the list picks up changes made while the fragment was
        // stopped, when the listener was unsubscribed.
        searchAdapterProvider.search(queryString);
    }

    @Override
    public void onStop() {
        super.onStop();
        getGrid().getCallLogManager().unsubscribe(mCallLogListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getGrid().getCallLogManager().unregisterClient(callLogSearchClient);
        Log.v(TAG, "Call log search client is un-initialized");
    }

    /**
     * Rebuilds the layout manager and registers a fresh search client; does nothing when the views
     * are not bound.
     */
    public void callHistoryTabSelected() {
        if (recyclerView == null) return;
        initRecyclerView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The unbinder is null when onCreateView never ran.
        if (unbinder != null)
            unbinder.unbind();
    }

    @Override
    public void initializeSearch() {
        Log.d(TAG, "initializeSearch() called");
        // Only resets the query; no search runs until onResume, a listener event or the next query
        // change.
        queryString = "";
    }

    @Override
    public void onQueryTextChange(String query) {
        Log.d(TAG, "onQueryTextChange() called with: query = [" + query + "]");
        queryString = query;
        searchAdapterProvider.search(query);
    }

    @Override
    public void onQueryClear() {
        Log.d(TAG, "onQueryClear() called");
        queryString = "";
        searchAdapterProvider.search("");
    }

    /**
     * When the search client reports an insert, its current result is read, cast to
     * CallHistoryFiltered, passed to the provider, and the adapter is set on the list again. The
     * recyclerView check covers an insert that arrives after onDestroyView has cleared the
     * bindings.
     */
    private final DataClientInsertCallback itemsSearchInsertCallback = () -> {
        Log.d(TAG, "itemsSearchInsertCallback onInsert: ");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (searchAdapterProvider != null) {
                    CallHistoryFiltered callHistoryFiltered = (CallHistoryFiltered) callLogSearchClient.get();
                    searchAdapterProvider.setData(callHistoryFiltered);
                    if (recyclerView != null) {
                        recyclerView.setAdapter(searchAdapter);
                    }
                }
            });
        }
    };

    /**
     * Needs recyclerView to be bound. Any earlier client is unregistered before its replacement is
     * registered, so the manager feeds this fragment through one client at a time. When the
     * manager is null, only the layout manager and empty view are set.
     */
    private void initRecyclerView() {
        LinearLayoutManagerWrapper shortCutCallCarouselLayoutManager = new LinearLayoutManagerWrapper(getContext());
        recyclerView.setLayoutManager(shortCutCallCarouselLayoutManager);
        recyclerView.setEmptyView(llEmptyList);
        ICallLogManager callLogManager = getGrid().getCallLogManager();
        if (callLogManager != null) {
            if (callLogSearchClient != null) {
                callLogManager.unregisterClient(callLogSearchClient);
            }
            callLogSearchClient = new CallLogSearchClient();
            callLogSearchClient.subscribe(itemsSearchInsertCallback);
            callLogSearchClient.subscribe(searchEntityCallback);
            callLogManager.registerClient(callLogSearchClient);
            Log.v(TAG, "Call log search client is initialized");
            if (searchAdapter != null) {
                searchAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only the position-less onCallAdd acts, by re-running the current query on the UI thread. The
     * other overloads just log.
     */
    private final CallLogEntityCallback searchEntityCallback = new CallLogEntityCallback() {
        @Override
        public void onCallAdd(CallLog call) {
            Log.d(TAG, "onCallAdd() called with: call = [" + call + "]");
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (searchAdapterProvider != null) {
                        searchAdapterProvider.search(queryString);
                    }
                });
            }
        }

        @Override
        public void onCallAdd(CallLog call, int position) {
            Log.d(TAG, "onCallAdd() called with: call = [" + call + "], position = [" + position + "]");
        }

        @Override
        public void onCallRemove(CallLog call) {
            Log.d(TAG, "onCallRemove() called with: call = [" + call + "]");
        }

        @Override
        public void onCallRemove(CallLog call, int position) {
            Log.d(TAG, "onCallRemove() called with: call = [" + call + "], position = [" + position + "]");
        }
    };
}
