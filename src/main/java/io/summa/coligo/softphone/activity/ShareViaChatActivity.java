/*
 * Shows the user's chat rooms as a searchable list so that text received through a send intent can
 * be shared into one of them. onCreate binds the views, sets up the toolbar, builds the adapter
 * and its provider, subscribes a filtered chat-room client and registers it with the chat-room
 * provider singleton, and finally passes any shared text to the provider. The client's insert,
 * update and add/remove callbacks each post a re-run of the current query to the UI thread.
 * queryString is the state they share: the search view writes it and those callbacks read it.
 * onDestroy reverses the subscriptions and the registration, then releases the view bindings.
 */
package io.summa.coligo.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.chatroom.client.ChatRoomEntityCallback;
import io.summa.coligo.grid.chatroom.client.ChatRoomListFiltered;
import io.summa.coligo.grid.chatroom.client.ChatRoomListFilteredClient;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.adapter.chatlist.share.ChatListShareAdapter;
import io.summa.coligo.softphone.adapter.chatlist.share.ChatListShareAdapterProvider;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

import java.util.Collection;

public class ShareViaChatActivity extends ColigoActivity {
    /**
     * Filled by ButterKnife.bind in onCreate and cleared again by the unbinder in onDestroy, so
     * these views are only usable between those two calls.
     */
    @BindView(R.id.rvChatList)
    CustomRecyclerView    recyclerView;
    @BindView(R.id.tvEmptyList)
    TextView              tvEmptyList;
    @BindView(R.id.toolbar)
    Toolbar               toolbar;
    private       Unbinder                      mUnbinder;
    private       RecyclerView.LayoutManager    layoutManager;
    private       ChatListShareAdapter          shareAdapter;
    private       ChatListShareAdapterProvider  shareAdapterProvider;
    private final String                        TAG                         = ShareViaChatActivity.class.getSimpleName();
    private       ChatRoomListFilteredClient    chatRoomListFilteredClient;
    /**
     * Current filter text. It starts empty and is reset to empty when the search action collapses,
     * so each data callback re-filters with whatever the user last typed.
     */
    private       String                        queryString                 = "";
    /**
     * Insert is the only callback that replaces the provider's whole data set with the client's
     * current value before searching; update, add and remove only re-run the search.
     */
    private       DataClientInsertCallback      itemsSearchInsertCallback   = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            ShareViaChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shareAdapterProvider != null) {
                        // The cast assumes the client's current value is a ChatRoomListFiltered;
                        // any other type throws ClassCastException on the UI thread.
                        shareAdapterProvider.setData((ChatRoomListFiltered) chatRoomListFilteredClient.get());
                        shareAdapterProvider.search(queryString);
                    }
                }
            });
        }
    };
    /**
     * Add and remove events carry rooms, but only the count or the id is logged; the list is
     * refreshed by re-running the current query rather than by inserting or deleting single rows.
     */
    private final ChatRoomEntityCallback        searchEntityCallback        = new ChatRoomEntityCallback() {
        @Override
        public void onChatAdd(final ChatRoom... chatRoom) {
            Log.d(TAG, "onChatAdd() called with: chatRoom = [" + chatRoom.length + "]");
            ShareViaChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shareAdapterProvider != null)
                        shareAdapterProvider.search(queryString);
                }
            });
        }

        @Override
        public void onChatRemove(int index, final ChatRoom chatRoom) {
            Log.d(TAG, "onChatRemove() called with: chatRoom = [" + chatRoom.getChatId() + "]");
            ShareViaChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shareAdapterProvider != null)
                        shareAdapterProvider.search(queryString);
                }
            });
        }
    };
    private final DataClientItemsUpdateCallback itemsSearchUpdateCallback   = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(Collection<? extends PersistableModel> instances) {
            Log.d(TAG, "onUpdate() called with: instances = [" + instances + "]");
            ShareViaChatActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shareAdapterProvider != null)
                        shareAdapterProvider.search(queryString);
                }
            });
        }
    };

    /**
     * Order matters: bind must come first because the toolbar and list setup use bound fields. The
     * provider must exist before the client starts calling back or the shared text is stored on
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_share);
        mUnbinder = ButterKnife.bind(this);
        initializeToolbar();
        initRecyclerView();
        initSearchChatListGet();
        onSharedIntent();
    }

    private void initializeToolbar() {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Share message");
            actionBar.setDisplayShowTitleEnabled(true);
        }
        // The toolbar's up arrow simply finishes this screen, so nothing is shared.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(view);
                finish();
            }
        });
    }

    /**
     * The adapter reads its rows through the provider, which is also the object the callbacks and
     * onSharedIntent write to. tvEmptyList is handed to the list as its empty-state view.
     */
    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(this);
        shareAdapterProvider = new ChatListShareAdapterProvider(this);
        shareAdapter = new ChatListShareAdapter(shareAdapterProvider);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(shareAdapter);
        recyclerView.setEmptyView(tvEmptyList);
    }

    private void initSearchChatListGet() {
        chatRoomListFilteredClient = new ChatRoomListFilteredClient();
        chatRoomListFilteredClient.subscribe(itemsSearchInsertCallback);
        chatRoomListFilteredClient.subscribe(itemsSearchUpdateCallback);
        chatRoomListFilteredClient.subscribe(searchEntityCallback);
        // Registration comes after all three subscriptions. onDestroy undoes both steps.
        ChatRoomProvider.INSTANCE.register(chatRoomListFilteredClient);
    }

    /**
     * Only ACTION_SEND with a MIME type beginning "text/" and a non-null EXTRA_TEXT is accepted.
     * For example, "text/plain" with "hello" calls setSharingData("hello"), while "image/png", or
     * an intent with no action, sets nothing.
     */
    private void onSharedIntent() {
        Intent         receivedIntent = getIntent();
        String         receivedAction = receivedIntent.getAction();
        String         receivedType   = receivedIntent.getType();
        if (receivedAction != null){
            if (receivedAction.equals(Intent.ACTION_SEND)) {
                if (receivedAction.equals(Intent.ACTION_SEND) && receivedType != null) {
                    if (receivedType.startsWith("text/")) {
                        String receivedText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
                        if (receivedText != null) {
                            shareAdapterProvider.setSharingData(receivedText);
                        }
                    }
                }
            }
        }
    }

    /**
     * The search view goes through the adapter here, while the data callbacks call search on the
     * provider directly. Both use the same queryString.
     */
    private void handleChatListSearch() {
        if (shareAdapter != null) {
            shareAdapter.search(queryString);
        }
    }

    /**
     * Inflates the search action and wires it to queryString. Collapsing the action clears the
     * filter and searches with "". Submitting the query or changing the text (each keystroke)
     * stores the new text and searches immediately, so filtering is live.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_search, menu);
        SearchView searchView = null;
        MenuItem   item       = menu.findItem(R.id.action_search);
        if (item != null) {
            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Returning true lets the action view expand as normal.
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    queryString = "";
                    handleChatListSearch();
                    Log.d(TAG, "onMenuItemActionCollapse: ");
                    return true;
                }
            });
            searchView = (SearchView) item.getActionView();
        }
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.filter_chats_hint));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    queryString = query;
                    handleChatListSearch();
                    Log.d(TAG, "onQueryTextSubmit() called with: query = [" + query + "]");
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    queryString = newText;
                    handleChatListSearch();
                    Log.d(TAG, "onQueryTextChange() called with: s = [" + newText + "]");
                    return true;
                }
            });
            // Restyles the text field inside the appcompat SearchView; this relies on that
            // internal id being present in the inflated view.
            EditText editTextView = searchView.findViewById(R.id.search_src_text);
            editTextView.setTextAppearance(this, R.style.CustomSearchViewEditTextStyle);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Records the selection for analytics, then leaves all handling to the superclass, since
        // no item is handled here.
        HeapInternal.capture_android_app_Activity_onOptionsItemSelected(this, item);
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter and animator are detached first so the list lets go of them. Unsubscribing and
     * unregistering stop further callbacks from posting work for a destroyed screen. Unbinding
     * comes last.
     */
    @Override
    protected void onDestroy() {
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (chatRoomListFilteredClient != null) {
            chatRoomListFilteredClient.unsubscribe(itemsSearchInsertCallback);
            chatRoomListFilteredClient.unsubscribe(itemsSearchUpdateCallback);
            chatRoomListFilteredClient.unsubscribe(searchEntityCallback);
            ChatRoomProvider.INSTANCE.unregister(chatRoomListFilteredClient);
        }
        if (mUnbinder != null)
            mUnbinder.unbind();
        super.onDestroy();
    }

    /**
     * Losing the network is ignored on this screen.
     */
    @Override
    protected void onNetworkDisconnected() {
    }
}
