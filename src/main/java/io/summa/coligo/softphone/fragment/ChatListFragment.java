package io.summa.coligo.softphone.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.chatroom.client.ChatRoomEntityCallback;
import io.summa.coligo.grid.chatroom.client.ChatRoomGroupedClient;
import io.summa.coligo.grid.chatroom.client.ChatRoomListFiltered;
import io.summa.coligo.grid.chatroom.client.ChatRoomListFilteredClient;
import io.summa.coligo.grid.data.DataClientDeleteCallback;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.LinearLayoutManagerWrapper;
import io.summa.coligo.softphone.adapter.chatlist.ChatListAdapter;
import io.summa.coligo.softphone.adapter.chatlist.ChatListAdapterProvider;
import io.summa.coligo.softphone.adapter.chatlist.search.ChatListSearchAdapter;
import io.summa.coligo.softphone.adapter.chatlist.search.ChatListSearchAdapterProvider;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The chat list tab. The user's chats come from a ChatRoomGroupedClient, whose list stays sorted
 * and is shown by reference through ChatListAdapterProvider. While the toolbar search is open, the
 * same RecyclerView shows ChatListSearchAdapter instead, fed by a ChatRoomListFilteredClient.
 * Tapping a row opens the chat (ChatListAdapterProvider / ChatListSearchAdapterProvider do that).
 * The total of unread messages goes to the hosting activity for the tab badge.
 */
public class ChatListFragment extends BaseFragment implements ISearchFragmentCallback {

    public static final String TAG = ChatListFragment.class.getSimpleName();

    private CustomRecyclerView recyclerView;
    private TextView tvEmptyList;

    private ChatListAdapterProvider provider;
    private ChatListAdapter adapter;
    private ChatRoomGroupedClient client;

    private ChatListSearchAdapterProvider searchAdapterProvider;
    private ChatListSearchAdapter searchAdapter;
    private ChatRoomListFilteredClient searchClient;

    /**
     * True between initializeSearch and onQueryClear; queryString is re-applied whenever the
     * search data changes.
     */
    private boolean searching;
    private String queryString = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat_share, container, false);
        // The layout is the chat list the share screen uses. Here it sits under MainActivity's own
        // toolbar, so the layout's toolbar is hidden.
        View toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        recyclerView = view.findViewById(R.id.rvChatList);
        tvEmptyList = view.findViewById(R.id.tvEmptyList);
        initRecyclerView();
        return view;
    }

    private void initRecyclerView() {
        // The chat lists are changed on the chat manager's thread and the adapters are told on the
        // UI thread afterwards, so the wrapper absorbs a layout pass that falls in between.
        recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(getContext()));
        recyclerView.setEmptyView(tvEmptyList);
        // The providers post their results with runOnUiThread, so their context is the activity.
        provider = new ChatListAdapterProvider(getActivity());
        adapter = new ChatListAdapter(provider);
        if (searching && searchAdapter != null) {
            recyclerView.setAdapter(searchAdapter);
        } else {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Clients are registered while the fragment is resumed only. ChatRoomProvider keeps one client
     * per class, and GroupChatInfoActivity and ShareViaChatActivity register their own clients of
     * these classes while they are in front, so each resume registers fresh ones.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerChatListClient();
        if (searching) {
            registerSearchClient();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSearchClient();
        unregisterChatListClient();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        tvEmptyList = null;
    }

    private void registerChatListClient() {
        if (client != null) {
            return;
        }
        client = new ChatRoomGroupedClient();
        client.subscribe(insertCallback);
        client.subscribe(deleteCallback);
        client.subscribe(itemsUpdateCallback);
        client.subscribe(entityCallback);
        // The chat manager loads the stored chats before it registers the client, and the
        // provider then fills the client, which ends in insertCallback.
        getGrid().getChatManager().registerClient(client);
    }

    /**
     * Unregistered directly rather than through the chat manager's queue, so that it happens
     * before the next screen registers its own client of the same class.
     */
    private void unregisterChatListClient() {
        if (client == null) {
            return;
        }
        client.unsubscribe(insertCallback);
        client.unsubscribe(deleteCallback);
        client.unsubscribe(itemsUpdateCallback);
        client.unsubscribe(entityCallback);
        ChatRoomProvider.INSTANCE.unregister(client);
        client = null;
    }

    private void registerSearchClient() {
        if (searchClient != null) {
            return;
        }
        searchClient = new ChatRoomListFilteredClient();
        searchClient.subscribe(searchInsertCallback);
        searchClient.subscribe(searchItemsUpdateCallback);
        searchClient.subscribe(searchEntityCallback);
        getGrid().getChatManager().registerClient(searchClient);
    }

    private void unregisterSearchClient() {
        if (searchClient == null) {
            return;
        }
        searchClient.unsubscribe(searchInsertCallback);
        searchClient.unsubscribe(searchItemsUpdateCallback);
        searchClient.unsubscribe(searchEntityCallback);
        ChatRoomProvider.INSTANCE.unregister(searchClient);
        searchClient = null;
    }

    /**
     * Client callbacks arrive on SDK threads; the adapters are only touched on the UI thread, and
     * not at all once the activity is going away.
     */
    private void runOnUiThread(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity == null || isActivityFinishing()) {
            return;
        }
        activity.runOnUiThread(runnable);
    }

    /**
     * The grouped client hands out its live, sorted list; the provider keeps it by reference, so
     * later adds and removes only need a refresh. A full reload replaces the list, hence setData
     * again after every insert and delete.
     */
    private void reloadChatList() {
        if (provider != null && client != null) {
            provider.setData(client.get().getChatRooms());
        }
        updateUnreadCounter();
    }

    private void refreshChatList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateUnreadCounter();
    }

    private void updateUnreadCounter() {
        if (client == null) {
            return;
        }
        int unread = 0;
        // A copy, because the chat manager's thread may be changing the list meanwhile.
        for (ChatRoom chatRoom : new ArrayList<>(client.get().getChatRooms())) {
            unread += chatRoom.getUnreadMessageCount();
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof IUnreadMessageCallback) {
            ((IUnreadMessageCallback) activity).unreadCounterUpdated(unread);
        }
    }

    private final DataClientInsertCallback insertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            Log.d(TAG, "onInsert: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadChatList();
                }
            });
        }
    };

    private final DataClientDeleteCallback deleteCallback = new DataClientDeleteCallback() {
        @Override
        public void onDelete() {
            Log.d(TAG, "onDelete: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadChatList();
                }
            });
        }
    };

    /**
     * Last message, unread count or name changes: the client has already re-sorted its list.
     */
    private final DataClientItemsUpdateCallback itemsUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(TAG, "onUpdate() called with: instances = [" + instances + "]");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (provider != null) {
                        provider.itemsUpdated(instances);
                    }
                    updateUnreadCounter();
                }
            });
        }
    };

    private final ChatRoomEntityCallback entityCallback = new ChatRoomEntityCallback() {
        @Override
        public void onChatAdd(ChatRoom... chat) {
            Log.d(TAG, "onChatAdd() called with: chat = [" + chat.length + "]");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshChatList();
                }
            });
        }

        @Override
        public void onChatRemove(int chatPosition, ChatRoom chat) {
            Log.d(TAG, "onChatRemove() called with: chatPosition = [" + chatPosition + "]");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshChatList();
                }
            });
        }
    };

    private final DataClientInsertCallback searchInsertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            Log.d(TAG, "searchInsertCallback onInsert: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (searchAdapterProvider != null && searchClient != null) {
                        searchAdapterProvider.setData((ChatRoomListFiltered) searchClient.get());
                        if (!TextUtils.isEmpty(queryString)) {
                            searchAdapterProvider.search(queryString);
                        }
                    }
                }
            });
        }
    };

    private final DataClientItemsUpdateCallback searchItemsUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(Collection<? extends PersistableModel> instances) {
            Log.d(TAG, "searchItemsUpdateCallback onUpdate: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    researchChats();
                }
            });
        }
    };

    private final ChatRoomEntityCallback searchEntityCallback = new ChatRoomEntityCallback() {
        @Override
        public void onChatAdd(ChatRoom... chat) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    researchChats();
                }
            });
        }

        @Override
        public void onChatRemove(int chatPosition, ChatRoom chat) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    researchChats();
                }
            });
        }
    };

    /**
     * Runs the current query again, so that changed chats keep the shown results filtered.
     */
    private void researchChats() {
        if (searchAdapterProvider != null && searchClient != null) {
            searchAdapterProvider.search(queryString);
        }
    }

    private void showChatList() {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Called by MainActivity when the tab is selected. A search left open on this tab belongs to a
     * menu that has been rebuilt since, so the full list is shown again.
     */
    public void chatListTabSelected() {
        if (searching) {
            stopSearch();
        }
        showChatList();
        updateUnreadCounter();
    }

    private void stopSearch() {
        searching = false;
        queryString = "";
        unregisterSearchClient();
    }

    @Override
    public void initializeSearch() {
        Log.d(TAG, "initializeSearch() called");
        searching = true;
        queryString = "";
        if (searchAdapter == null) {
            searchAdapterProvider = new ChatListSearchAdapterProvider(getActivity());
            searchAdapter = new ChatListSearchAdapter(searchAdapterProvider);
        }
        // The search client is filled as soon as it is registered, which shows all chats.
        registerSearchClient();
        if (recyclerView != null) {
            recyclerView.setAdapter(searchAdapter);
        }
    }

    @Override
    public void onQueryTextChange(String query) {
        Log.d(TAG, "onQueryTextChange() called with: query = [" + query + "]");
        queryString = query == null ? "" : query;
        // A query typed before search is initialized is ignored.
        if (searchAdapter != null && searching) {
            searchAdapter.search(queryString);
        }
    }

    /**
     * Closing the search returns to the full chat list.
     */
    @Override
    public void onQueryClear() {
        Log.d(TAG, "onQueryClear() called");
        stopSearch();
        showChatList();
    }
}
