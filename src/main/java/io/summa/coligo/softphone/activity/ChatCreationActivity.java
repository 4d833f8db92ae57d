/*
 * Lets the user pick roster users, either to start a new chat or, when a chat id is supplied, to
 * add members to that existing chat. onCreate reads the member id list and chat id from the intent
 * extras or saved state, builds both adapters around one shared selectedUsers list, then registers
 * a filtered roster client whose insert and update callbacks feed the provider on the UI thread.
 * The ISelectedGroupCallback built in initCallbacks changes selectedUsers and refreshes the lists.
 * The toolbar action then creates a direct chat for one pick, hands several picks to
 * GroupChatSetupActivity, or sends the new members to the chat manager.
 */
package io.summa.coligo.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.chatroom.AddChatMembersCallback;
import io.summa.coligo.grid.chatroom.CHAT_TYPE;
import io.summa.coligo.grid.chatroom.CreateRoomChatCallback;
import io.summa.coligo.grid.chatroom.RemoveChatMemberCallback;
import io.summa.coligo.grid.data.DataClientInsertCallback;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.RosterUsersFiltered;
import io.summa.coligo.grid.roster.clients.RosterUsersFilteredClient;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoActivity;
import io.summa.coligo.softphone.adapter.groupchat.GroupChatCreationAdapter;
import io.summa.coligo.softphone.adapter.groupchat.GroupChatCreationAdapterProvider;
import io.summa.coligo.softphone.adapter.groupchat.ISelectedGroupCallback;
import io.summa.coligo.softphone.adapter.groupchat.SelectedRosterUserAdapter;
import io.summa.coligo.softphone.widget.CustomRecyclerView;
import io.summa.coligo.softphone.widget.SearchableEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ChatCreationActivity extends ColigoActivity {

    /**
     * Log tag taken from the runtime class, so a subclass would log under its own name.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Extra key for a list of user id strings, used in this activity's intent, its saved state and
     * the bundle passed to GroupChatSetupActivity.
     */
    static public final String ROSTER_USER_LIST = "list";

    @BindView(R.id.rvRoster)
    CustomRecyclerView recyclerView;
    @BindView(R.id.horizontalRecycle)
    CustomRecyclerView horizontalRecycle;
    @BindView(R.id.glSearchEdit)
    SearchableEditText search;
    @BindView(R.id.tvEmptyList)
    TextView tvEmptyList;
    @BindView(R.id.tvEmptyHorizontalList)
    TextView tvEmptyMembersList;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Unbinder mUnbinder;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerView.LayoutManager horizontalLayoutManager;

    private GroupChatCreationAdapter adapter;
    private SelectedRosterUserAdapter selectedAdapter;
    private ISelectedGroupCallback callback;
    /**
     * Shared by reference with both adapters, so every change here must be followed by
     * notifyDataSetChanged on them; in new-chat mode its first entry is the direct chat partner.
     */
    private LinkedList<RosterUser> selectedUsers = new LinkedList<>();
    /**
     * Filled only in add-members mode; these are the users sent by sendAddUsersRequest, and
     * nothing here ever clears it.
     */
    private List<RosterUser> newMembers = new LinkedList<>();
    /**
     * Ids of users already selected or already in the chat; stays null when neither extras nor
     * saved state supply it.
     */
    private ArrayList<String> memberList;
    /**
     * Empty or null means new-chat mode; any other value switches the menu items, addUser and the
     * done action to add-members mode.
     */
    private String chatId;

    private RosterUsersFilteredClient rosterUsersFilteredClient;
    private GroupChatCreationAdapterProvider provider;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_creation_layout);
        mUnbinder = ButterKnife.bind(this);

        final Bundle bundle = getIntent().getExtras();
        // Intent extras win over saved state; the saved-state branch is only reached when the
        // intent carries no extras at all.
        if (bundle != null) {
            memberList = bundle.getStringArrayList(ROSTER_USER_LIST);
            chatId = bundle.getString("chat_id");
        } else if (savedInstanceState != null) {
            memberList = savedInstanceState.getStringArrayList(ROSTER_USER_LIST);
            chatId = savedInstanceState.getString("chat_id");
        }

        initToolbar();
        // Must precede initRecyclerView, because the adapters capture the callback field's value
        // when they are constructed and would otherwise get null.
        initCallbacks();
        initRecyclerView();
        // Runs after initRecyclerView because both roster callbacks dereference provider and
        // adapter, which that method creates.
        registerClient();
        initSearchEditText();
    }

    private void registerClient() {
        // Guards against registering twice; the same callback instances are removed in
        // unregisterClient, so they must stay the field objects.
        if (rosterUsersFilteredClient == null) {
            rosterUsersFilteredClient = new RosterUsersFilteredClient();
            rosterUsersFilteredClient.subscribe(itemsSearchUpdateCallback);
            rosterUsersFilteredClient.subscribe(itemsSearchInsertCallback);
            getGrid().getRosterManager().registerClient(rosterUsersFilteredClient);
        }
    }

    private void unregisterClient() {
        if (rosterUsersFilteredClient != null) {
            rosterUsersFilteredClient.unsubscribe(itemsSearchUpdateCallback);
            rosterUsersFilteredClient.unsubscribe(itemsSearchInsertCallback);
            getGrid().getRosterManager().unregisterClient(rosterUsersFilteredClient);
        }
    }

    /**
     * May be called off the main thread, so the provider is only touched inside runOnUiThread.
     */
    private final DataClientItemsUpdateCallback itemsSearchUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(tag, "onUpdate() called with: instances = [" + instances + "]");
            if (getApplicationContext() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.itemsUpdated(instances);
                    }
                });
            }
        }
    };

    /**
     * Reloads the whole filtered roster into the provider; if the search box holds text, it
     * reattaches the adapter and reruns the query so new data is filtered the same way, e.g. a
     * query typed before the roster arrived is applied again.
     */
    private DataClientInsertCallback itemsSearchInsertCallback = new DataClientInsertCallback() {
        @Override
        public void onInsert() {
            Log.d(tag, "itemsSearchInsertCallback onInsert: ");
            if (getApplicationContext() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        provider.setData((RosterUsersFiltered) rosterUsersFilteredClient.get());
                        if (search.getText() != null && !TextUtils.isEmpty(search.getText().toString())) {
                            recyclerView.setAdapter(adapter);
                            ChatCreationActivity.this.handleRosterSearch(search.getText().toString());
                        }
                    }
                });
            }
        }
    };


    private void initCallbacks() {
        callback = new ISelectedGroupCallback() {
            @Override
            public void updateSelectedAdapter() {
                selectedAdapter.notifyDataSetChanged();
            }

            // Removes the first equal entry and refreshes both lists, then makes the
            // selected-users strip visible again.
            @Override
            public void removeUser(RosterUser user) {
                selectedUsers.remove(user);
                selectedAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
                horizontalRecycle.setVisibility(View.VISIBLE);
            }

            @Override
            public void addUser(RosterUser user) {
                if (TextUtils.isEmpty(chatId)) {
                    selectedUsers.add(user);
                    selectedAdapter.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                } else {
                    selectedUsers.add(user);
                    newMembers.add(user);
                    if (selectedUsers.contains(user) && newMembers.contains(user)) {
                        user.setTmpFieldValue(RosterUser.IS_USER_ADDED_TO_CHAT, "true");
                        horizontalLayoutManager.scrollToPosition(selectedUsers.size() - 1);
                    }
                    selectedAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Sets the temporary flag back to "false" for every user whose id is not in memberList, so
     * marks made by addUser do not stay on these user objects after the screen closes; users
     * already in memberList keep theirs. Does nothing while memberList is null.
     */
    private void setAllUsersDefaultState(final List<RosterUser> list) {
        if (memberList != null) {
            for (RosterUser user : list) {
                if (!memberList.contains(user.getFieldValue(RosterUser.ID))) {
                    user.setTmpFieldValue(RosterUser.IS_USER_ADDED_TO_CHAT, "false");
                }
            }
        }
    }

    private void sendAddUsersRequest(final List<RosterUser> list) {
        // Keeps only ids not already in memberList, e.g. memberList [a, b] and list ids [b, c]
        // send just [c]; with nothing left no request is made and the screen stays open.
        List<String> idsToAdd = new LinkedList<>();
        for (RosterUser user : list) {
            if (!memberList.contains(user.getFieldValue(RosterUser.ID))) {
                idsToAdd.add(user.getFieldValue(RosterUser.ID));
            }
        }
        if (idsToAdd.size() != 0) {
            getGrid().getChatManager().addMembers(chatId, idsToAdd, new AddChatMembersCallback() {
                @Override
                public void onChatMembersAdded() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Flags are reset before finishing so the added users no longer carry
                            // the temporary mark.
                            setAllUsersDefaultState(selectedUsers);
                            ChatCreationActivity.this.finish();
                        }
                    });
                }

                @Override
                public void onChatMembersAddedError(final GridError error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("ChatCreationActivity", "error --> " + error.getLocalizedMessage());
                            Toast.makeText(getApplicationContext(), R.string.group_chat_adding_user_error, Toast.LENGTH_SHORT).show();
                            // On failure the main list is redrawn so rows reflect the current
                            // state of the temporary flags.
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Asks the chat manager to remove one member id from chatId; a failure is shown as a toast
     * with the server's error message on the UI thread.
     */
    private void sendRemoveUserRequest(final String memberId) {
        getGrid().getChatManager().removeMember(chatId, memberId, new RemoveChatMemberCallback() {
            @Override
            public void onChatMemberRemoved() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onChatMemberRemovedError(final GridError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.chat_create_menu, menu);
        // Applies mode-based visibility right after inflating so the first drawn menu already
        // matches the mode.
        invalidateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Analytics capture of the menu selection, done before the item is handled.
        HeapInternal.capture_android_app_Activity_onOptionsItemSelected(this, item);
        switch (item.getItemId()) {
            case R.id.menu_next:
            case R.id.menu_done: {
                // Returns false, leaving the event unconsumed, when nothing is selected.
                if (selectedUsers.isEmpty()) return false;
                if (TextUtils.isEmpty(chatId)) {
                    // Exactly one pick opens a direct chat with that user; two or more forward
                    // their ids to GroupChatSetupActivity.
                    if (selectedUsers.size() == 1) {
                        createDirectChat();
                    } else {
                        final Intent intent = new Intent(getApplicationContext(), GroupChatSetupActivity.class);
                        final ArrayList<String> list = new ArrayList<>();
                        loadMembersIdList(list);
                        final Bundle bundle = new Bundle();
                        bundle.putStringArrayList(ChatCreationActivity.ROSTER_USER_LIST, list);
                        intent.putExtras(bundle);
                        // Finishing before starting the next screen keeps this one off the back
                        // stack.
                        finish();
                        startActivity(intent);
                    }
                } else {
                    // Sends newMembers rather than selectedUsers, whose preloaded entries are
                    // already members; sendAddUsersRequest filters those out as well.
                    sendAddUsersRequest(newMembers);
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        invalidateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onNetworkDisconnected() {

    }

    /**
     * Exactly one of the two items is visible: next in new-chat mode, done in add-members mode.
     */
    private void invalidateMenu(final Menu menu) {
        if (!TextUtils.isEmpty(chatId)) {
            menu.findItem(R.id.menu_next).setVisible(false);
            menu.findItem(R.id.menu_done).setVisible(true);
        } else {
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_done).setVisible(false);
        }
    }

    private void initToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setTitle(R.string.group_chat_toolbar_title);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> {
            HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
            finish();
        });

        // Requests a menu rebuild once the toolbar is the support action bar, so the menu appears
        // on it.
        supportInvalidateOptionsMenu();
    }

    /**
     * Appends the ids of selectedUsers to the caller's list in selection order.
     */
    private void loadMembersIdList(final List<String> list) {
        for (final RosterUser user : selectedUsers) {
            list.add(user.getFieldValue(RosterUser.ID));
        }
    }

    /**
     * Uses the first selected user, which the caller only reaches with exactly one selection. A
     * null id from the callback counts as failure and shows a toast; otherwise ChatActivity opens
     * with the id under "chat_id". The callback parameter shadows the chatId field, so the field
     * is not changed.
     */
    private void createDirectChat() {
        getGrid().getChatManager().createChat(
                CHAT_TYPE.DIRECT, selectedUsers.getFirst().getFieldValue(RosterUser.ID), new CreateRoomChatCallback() {
                    @Override
                    public void onChatCreate(final String chatId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (chatId != null) {
                                    final Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                                    final Bundle bundle = new Bundle();
                                    bundle.putString("chat_id", chatId);
                                    intent.putExtras(bundle);
                                    finish();
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.chat_create_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                    @Override
                    public void onChatCreatedError(final GridError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Clearing the text reattaches the full adapter, and each text change reruns the search with
     * the whole current text.
     */
    private final SearchableEditText.SearchableListener searchableListener = new SearchableEditText.SearchableListener() {
        @Override
        public void onFocusChanged(boolean hasFocus) {

        }

        @Override
        public void onClearText() {
            initRoster();
        }

        @Override
        public void onTextChanged(final CharSequence charSequence) {
            handleRosterSearch(charSequence.toString());
        }
    };

    /**
     * Attaches the search listener to the search field.
     */
    void initSearchEditText() {
        search.setListener(searchableListener);
    }

    /**
     * Инициализация RecyclerView. Установка layoutmanager и адаптера,
     * настройка внешнего вида.
     */
    void initRecyclerView() {
        // Fills selectedUsers before the adapters are built so their first layout already shows
        // the preselected members.
        prepareListOfUsers();
        layoutManager = new LinearLayoutManager(this);
        horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        provider = new GroupChatCreationAdapterProvider();
        // Both adapters receive the same selectedUsers list, callback and chatId, so they always
        // show one selection state.
        adapter = new GroupChatCreationAdapter(provider, selectedUsers, callback, chatId);
        selectedAdapter = new SelectedRosterUserAdapter(selectedUsers, callback, chatId);

        horizontalRecycle.setLayoutManager(horizontalLayoutManager);
        horizontalRecycle.setEmptyView(tvEmptyMembersList);
        horizontalRecycle.setAdapter(selectedAdapter);
        horizontalRecycle.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setEmptyView(tvEmptyList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the two values that onCreate reads back when the intent has no extras.
        outState.putString("chat_id", chatId);
        outState.putStringArrayList(ROSTER_USER_LIST, memberList);
        super.onSaveInstanceState(outState);
    }

    /**
     * For each id in memberList, in order, adds every roster user with that id; ids without a
     * match are skipped and a repeated id adds its user again. Returns at once when memberList is
     * null.
     */
    private void prepareListOfUsers() {
        if (memberList == null) return;

        final Collection<RosterUser> users = getGrid().getRosterManager().getRoster().getUsers();
        for (final String memberId : memberList) {
            for (final RosterUser user : users) {
                if (Objects.equals(user.getFieldValue(RosterUser.ID), memberId)) {
                    selectedUsers.add(user);
                }
            }
        }
    }

    /**
     * Performs the binding recycler view to roster adapter.
     */
    void initRoster() {
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        // Clears temporary flags before leaving via the back key.
        setAllUsersDefaultState(selectedUsers);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Unregistered first so later roster events no longer reach this activity while its views
        // are being released.
        unregisterClient();

        if (recyclerView != null) {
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

        if (mUnbinder != null) {
            // Unbinding sets all bound view fields to null, so no view may be used after this
            // point.
            mUnbinder.unbind();
        }

        // Resets flags again, which also covers exits through finish, such as toolbar navigation
        // or opening a created chat.
        setAllUsersDefaultState(selectedUsers);
        super.onDestroy();
    }

    private void handleRosterSearch(final String charSequence) {
        // The null check covers a search arriving after onDestroy has cleared the adapter.
        if (adapter != null) {
            adapter.search(charSequence);
        }
    }

}
