/*
 * Shows and manages one group chat: its avatar, name and member rows, plus leave, delete,
 * add-member and, for admins, an edit mode. onCreate reads the chat id from the intent extras,
 * looks up the matching ChatRoom in ChatRoomProvider and finishes if either step fails, so later
 * code can assume chatRoom is set. Member rows are rebuilt by populateMembers, which matches
 * roster users against the room's active members on a single-thread executor and then swaps views
 * on the UI thread. The fields members, views and incrementShownViews are shared by the normal and
 * edit row builders, which page at ITEMS_SHOWN rows behind a "show all" row. Listeners are
 * subscribed in onStart/onResume and released in onStop/onPause, and any room update from the
 * registered client triggers a rebuild.
 */
package io.summa.coligo.softphone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;

import io.summa.ImageCallback;
import io.summa.MediaToolkit;
import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.chatroom.ChatListenerAdapter;
import io.summa.coligo.grid.chatroom.ChatMember;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomChangeRoleCallback;
import io.summa.coligo.grid.chatroom.ChatRoomDeleteCallback;
import io.summa.coligo.grid.chatroom.ChatRoomLeaveCallback;
import io.summa.coligo.grid.chatroom.ChatRoomProvider;
import io.summa.coligo.grid.chatroom.ChatRoomUpdateCallback;
import io.summa.coligo.grid.chatroom.RemoveChatMemberCallback;
import io.summa.coligo.grid.chatroom.client.ChatRoomGroupedClient;
import io.summa.coligo.grid.data.DataClientItemsUpdateCallback;
import io.summa.coligo.grid.data.DataProviderObtainingCallback;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.roster.RosterProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.grid.roster.clients.Roster;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.base.ColigoImageHandleActivity;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.RosterUtils;
import io.summa.coligo.softphone.widget.PresenceImageView;
import io.summa.coligo.softphone.widget.UserProfileEditText;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroupChatInfoActivity extends ColigoImageHandleActivity {
    private static final String TAG = GroupChatInfoActivity.class.getSimpleName();

    /**
     * Page size for the member list: populateViewList and populateViewEditList add at most this
     * many rows before appending the "show all" row, comparing against incrementShownViews.
     */
    public static final int ITEMS_SHOWN = 10;
    /**
     * Intent extra key read by getBundle; the same key carries the chat id to ChatCreationActivity
     * in onClickAddItem.
     */
    public static final String CHAT_ID = "chat_id";
    @BindView(R.id.group_chat_info_toolbar)
    Toolbar toolbar;
    @BindView(R.id.ivGroupChatAvatar)
    ImageView groupChatAvatar;
    @BindView(R.id.etGroupChatName)
    UserProfileEditText groupChatName;
    @BindView(R.id.llMembersWrapper)
    LinearLayout membersWrapper;
    @BindView(R.id.clMuteGroup)
    ViewGroup vgMute;
    @BindView(R.id.clDeleteGroup)
    ViewGroup vgDelete;
    @BindView(R.id.clLeaveGroup)
    ViewGroup vgLeave;
    @BindView(R.id.clAddItem)
    ConstraintLayout clAddItem;
    /**
     * Returned by ButterKnife.bind in onCreate and released in onDestroy.
     */
    private Unbinder mUnbinder;

    /**
     * Single worker so roster matching in populateMembers runs off the UI thread one job at a
     * time; Executors.newSingleThreadExecutor returns an ExecutorService, which is why the casts
     * in populateMembers and onDestroy hold.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * A fresh client is created and registered on every onResume and unregistered in onPause, so
     * updates only arrive while the screen is in the foreground.
     */
    private ChatRoomGroupedClient client;
    /**
     * Set only by setChatRoom; isLoggedInUserGroupAdmin and the panel setup methods dereference
     * it, so they may run only after onCreate has passed its isFinishing check.
     */
    private ChatRoom chatRoom = null;
    private String chatId = null;
    /**
     * Members currently shown, in display order, with the logged-in user first when known;
     * replaced only inside the UI-thread runnable of populateMembers.
     */
    List<RosterUser> members = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a user id to the row view built for that id, so addLayout/addEditLayout reuse an
     * existing row instead of adding a duplicate and removeLayout can find it; null ids are never
     * stored.
     */
    private HashMap<String, View> views = new HashMap<>();
    /**
     * Number of member rows added by the paging loops; reset to 0 before a rebuild, decremented by
     * removeLayout but not below 0.
     */
    private int incrementShownViews = 0;
    /**
     * Created while the activity is constructed on the main thread, so the delayed "show all"
     * expansion runs there too.
     */
    private Handler handler = new Handler();
    private boolean mIsInEditMode = false;
    /**
     * Set after this user deletes or leaves the chat, or when the chat is deleted remotely; it
     * redirects Back to MainActivity and blocks adding members.
     */
    private boolean mIsChatDeleted = false;
    /**
     * True while the connection manager is not connected; seeded in onStart and then kept current
     * by mAuthListener.
     */
    private boolean mHasConnectionFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound before getBundle and setChatRoom, and both of those may
        // call finish(), which the isFinishing check below relies on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat_info);
        mUnbinder = ButterKnife.bind(this);
        getBundle();
        setChatRoom();
        // Without this early return the setup calls below would dereference a null chatRoom when
        // the intent or room lookup failed.
        if (isFinishing()) {
            return;
        }
        setUpToolbar();
        setUpTopPanel();
        setupBottomOptionPanel();
        incrementShownViews = 0;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the subscriptions in onStart so no callbacks reach this activity while it is
        // stopped.
        getGrid().getConnectionManager().unsubscribe(mAuthListener);
        getGrid().getChatManager().unsubscribe(mChatListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getGrid().getConnectionManager().subscribe(mAuthListener);
        // Taken from the current state so the add-member click is blocked even if no disconnect
        // callback arrives while the screen is visible.
        mHasConnectionFailed = !getGrid().getConnectionManager().isConnected();
        getGrid().getChatManager().subscribe(mChatListener);
    }

    private boolean isLoggedInUserGroupAdmin() {
        // Compares the room's role for the signed-in user with the admin constant; chatRoom must
        // be non-null here.
        return chatRoom.getRole().equals(ChatRoom.CHAT_ROLE_TYPE_ADMIN);
    }

    @Nullable
    private RosterUser getLoggedInUser() {
        IConnectionManager connectionManager = getGrid().getConnectionManager();
        if (connectionManager != null) {
            SettingsState settingsState = connectionManager.getUserSettings();
            String userId;
            try {
                userId = AuthModelProvider.INSTANCE.getActiveModel().getUserId();
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
            if (settingsState != null && userId != null) {
                RosterUser loggedInUser = new RosterUser();
                loggedInUser.setFieldValue(RosterUser.ID, userId);

                String possibleExtension = settingsState.getValue(SettingsState.EXTENSION);
                String possibleTitle = settingsState.getValue(RosterUser.JOB_TITLE);
                String possibleAvatar = settingsState.getValue(RosterUser.AVATAR);
                String possibleDisplayName = settingsState.getValue(RosterUser.DISPLAY_NAME);


                loggedInUser.setFieldValue(RosterUser.EXTENSION, possibleExtension);
                loggedInUser.setFieldValue(RosterUser.JOB_TITLE, possibleTitle);
                loggedInUser.setFieldValue(RosterUser.AVATAR, possibleAvatar);
                loggedInUser.setFieldValue(RosterUser.DISPLAY_NAME, possibleDisplayName);

                return loggedInUser;
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the member rows each time the screen comes forward, then registers the update
        // client whose callback repeats that rebuild on later changes.
        populateMembers();

        prepareChatRoomClient();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guarded because the client is only created in onResume.
        if (client != null) {
            client.unsubscribe(itemsUpdateCallback);
            ChatRoomProvider.INSTANCE.unregister(client);
        }
    }

    private void prepareChatRoomClient() {
        client = new ChatRoomGroupedClient();
        client.subscribe(itemsUpdateCallback);
        ChatRoomProvider.INSTANCE.register(client);
    }

    /**
     * Any missing piece (intent, extras, or a null or empty chat id) ends the activity through
     * handleFinish, which shows the generic error toast. From onCreate this runs on the main
     * thread, so finish() happens before this method returns; with no chat id no room matches
     * afterwards and setChatRoom finishes as well.
     */
    private void getBundle() {
        Intent intent = getIntent();
        if (intent == null) {
            handleFinish(null);
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            handleFinish(null);
            return;
        }

        chatId = extras.getString(CHAT_ID);
        if (chatId == null || chatId.isEmpty()) {
            handleFinish(null);
        }
    }

    /**
     * Loads the room avatar link with Glide, using the group placeholder both while loading and on
     * failure, cropped to a circle, and shows the stored chat name read-only.
     */
    private void setUpTopPanel() {
        // Load avatar
        Glide.with(getApplicationContext())
                .load(this.chatRoom.getAvatarLink())
                .placeholder(R.drawable.group_chat_icon_placeholder)
                .error(R.drawable.group_chat_icon_placeholder)
                .transform(new CircleTransform(getApplicationContext()))
                .into(groupChatAvatar);
        // Load chat name
        groupChatName.setText(this.chatRoom.getChatName());
        groupChatName.setClearIconVisibility(false);
        // The add-member row is offered only to group admins.
        clAddItem.setVisibility(isLoggedInUserGroupAdmin() ? View.VISIBLE : View.GONE);
    }

    /**
     * Two-stage rebuild of the member rows: matching runs on the executor, view changes run on the
     * UI thread.
     */
    private void populateMembers() {
        // After onDestroy the executor is shut down and execute would throw
        // RejectedExecutionException, so the call is skipped.
        if (((ExecutorService) executor).isShutdown()) {
            return;
        }
        executor.execute(() -> {

            // With no roster, or an empty one, the roster is fetched instead; its callback resets
            // the counter and calls this method again.
            if(RosterProvider.INSTANCE.get() == null || RosterProvider.INSTANCE.get().getUsers().isEmpty()) {
                RosterProvider.INSTANCE.obtain(dataRosterProviderObtainingCallback);
            } else {

                // Local list, deliberately separate from the members field, which the UI thread
                // swaps later.
                List<RosterUser> members = new ArrayList<>();
                // Keeps roster order and adds each roster user at most once thanks to the break;
                // users or chat members with empty ids never match. Example: roster [A, B, C] and
                // active members [C, A] give [A, C], then the logged-in user is prepended to make
                // [me, A, C].
                for (RosterUser user : RosterProvider.INSTANCE.get().getUsers()) {
                    for (ChatMember chatMember : chatRoom.getActiveMembers(true)) {
                        String userId = user.getFieldValue(RosterUser.ID);
                        if (!TextUtils.isEmpty(userId)
                                && !TextUtils.isEmpty(chatMember.getId())
                                && chatMember.getId().equals(userId)) {
                            members.add(user);
                            break;
                        }
                    }
                }
                // Placed at index 0 so the signed-in user heads the list in both row styles.
                RosterUser rosterUser = getLoggedInUser();
                if(rosterUser != null) {
                    members.add(0, rosterUser);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A size mismatch always rebuilds; at equal sizes the result comes from
                        // memberListIsChanged, which uses RosterUser.equals through contains.
                        if (!memberListIsChanged(members, GroupChatInfoActivity.this.members)) return;
                        if (GroupChatInfoActivity.this.members != null) {
                            // Every current row and the "show all" row are taken off before the
                            // field's contents are replaced, since rows are looked up by user id
                            // and a stale row would otherwise be reused or left behind.
                            for (RosterUser rosterUser : GroupChatInfoActivity.this.members) {
                                removeLayout(rosterUser);
                            }
                            removeShowAllUsersLayout();
                            GroupChatInfoActivity.this.members.clear();
                            GroupChatInfoActivity.this.members.addAll(members);
                        }
                        // The row style follows the current mode, so an update arriving while
                        // editing keeps the remove buttons.
                        if(isInEditMode()) {
                            populateViewEditList();
                        } else {
                            populateViewList();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns true at once when sizes differ. For equal sizes it counts newList entries that
     * oldList does not contain and returns false only when that count equals newList's size.
     */
    final boolean memberListIsChanged(List<RosterUser> newList, List<RosterUser> oldList) {
        int newSize = newList.size();
        int oldSize = oldList.size();

        if(newSize != oldSize) {
            return true;
        } else {
            int differenceBetweenLists = 0;
            for(RosterUser rosterUser : newList) {
                if(!oldList.contains(rosterUser)) {
                    ++differenceBetweenLists;
                }
            }
            if(differenceBetweenLists == newList.size()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Two modes keyed on the counter. Below the cap, rows are added from the start until
     * ITEMS_SHOWN is reached, and the "show all" row is added when one more member remains. At
     * exactly the cap, the remaining members from index ITEMS_SHOWN are added without moving the
     * counter. Example: 14 members with the counter at 0 add rows 0 to 9 and then "show all"; its
     * click adds rows 10 to 13. With exactly 10 members all rows are added and no "show all" row
     * appears.
     */
    final void populateViewList() {
        if (incrementShownViews == ITEMS_SHOWN) {
            for (int i = incrementShownViews; i < members.size(); i++) {
                addLayout(members.get(i));
            }
            return;
        }
        for (RosterUser rosterUser : members) {
            if (incrementShownViews < ITEMS_SHOWN) {
                addLayout(rosterUser);
                incrementShownViews += 1;
            } else {
                addShowAllUsersLayout();
                return;
            }
        }
    }

    /**
     * Appends the "show all" row, which is inflated detached from membersWrapper and then added. A
     * click waits 200 ms, adds the remaining rows and then removes this row; by then the counter
     * sits at the cap, so populateViewList takes its remaining-rows branch.
     */
    private void addShowAllUsersLayout() {
        showAllParticipantsView = LayoutInflater.from(this).inflate(R.layout.item_show_all, membersWrapper, false);
        showAllParticipantsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        populateViewList();
                        removeShowAllUsersLayout();
                    }
                }, 200);
            }
        });
        membersWrapper.addView(showAllParticipantsView);
    }

    /**
     * Single slot shared by the normal and edit "show all" rows; at most one of them is tracked at
     * a time.
     */
    private View showAllParticipantsView;

    /**
     * Detaches the listener before removing the view and clears the field, so a second call does
     * nothing.
     */
    final void removeShowAllUsersLayout() {
        if (showAllParticipantsView != null) {
            showAllParticipantsView.setOnClickListener(null);
            membersWrapper.removeView(showAllParticipantsView);
            showAllParticipantsView = null;
        }
    }

    /**
     * Sets the resolved chat name as title and installs the toolbar as the action bar with an Up
     * arrow; it runs again when an update for this room arrives.
     */
    private void setUpToolbar() {
        if (toolbar != null) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.setTitle(this.chatRoom.getResolvedChatName());
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed through onBackPressed so it follows the same deleted-chat redirect.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Once the chat is deleted or left, Back restarts MainActivity through startMainActivity
        // instead of returning to the previous screen.
        if (mIsChatDeleted) {
            startMainActivity();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The executor is shut down so later populateMembers calls return early, while a task
        // already queued still runs; then the ButterKnife bindings are released.
        super.onDestroy();
        ((ExecutorService) executor).shutdown();
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @Override
    protected ImageCallback getImageCallback() {
        return new ImageCallback() {
            @Override
            public void onImage(final File image) {

                Log.d(TAG, "ImageCallback.onImage");
                // Results arriving after the activity started finishing are dropped, and a null
                // file is ignored as well.
                if (getApplicationContext() == null || isFinishing()) {
                    return;
                }
                if (image == null) {
                    return;
                }

                // Glide must load into the view on the UI thread, and this callback gives no
                // guarantee about its calling thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Load avatar
                        Glide.with(getApplicationContext())
                                .load(image)
                                .placeholder(R.drawable.grey_camera_placeholder)
                                .error(R.drawable.grey_camera_placeholder)
                                .transform(new CircleTransform(getApplicationContext()))
                                .into(groupChatAvatar);
                    }
                });
            }

            @Override
            public void onCancel(MediaToolkit.CANCEL reason) {
                Log.d(TAG, "ImageCallback.onCancel - " + reason);
            }

            @Override
            public void onError(final MediaToolkit.ERROR error) {
                Log.e(TAG, "ImageCallback.onError: [ " + error.name() + " ]");
                if (getApplicationContext() != null && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Timeout and cropping errors get their own messages; any other error
                            // shows the general unavailable message.
                            if (error == MediaToolkit.ERROR.TIMEOUT_ERROR) {
                                Toast.makeText(getApplicationContext(), getResources().
                                        getString(R.string.media_toolkit_timeout_error), Toast.LENGTH_SHORT).show();
                            } else if (error == MediaToolkit.ERROR.CROPPING_ERROR) {
                                Toast.makeText(getApplicationContext(), getResources().
                                        getString(R.string.media_toolkit_cropping_error), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().
                                        getString(R.string.media_toolkit_unavailable_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only admins get the edit/done menu. handleMenu(!isInEditMode()) keeps the mode unchanged
        // and re-applies the matching item visibility when the menu is rebuilt.
        if(isLoggedInUserGroupAdmin()) {
            getMenuInflater().inflate(R.menu.chat_info_menu, menu);
            handleMenu(!isInEditMode());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                onClickEdit();
                return true;
            case R.id.menu_done:
                onClickDone();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * ButterKnife wires all five views to this one handler, which dispatches on the view id.
     */
    @OnClick({R.id.clLeaveGroup, R.id.clMuteGroup, R.id.clAddItem, R.id.clDeleteGroup, R.id.ivGroupChatAvatar})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clLeaveGroup:
                showLeaveChatDialog();
                break;
            case R.id.clMuteGroup:
                muteGroup();
                break;
            case R.id.clAddItem:
                // Adding members is refused with a toast when the chat was already deleted or the
                // connection is down.
                if (mIsChatDeleted) {
                    Toast.makeText(this, R.string.chat_removed_from_group, Toast.LENGTH_SHORT).show();
                } else if (mHasConnectionFailed) {
                    Toast.makeText(this, R.string.connection_not_connected, Toast.LENGTH_SHORT).show();
                } else {
                    onClickAddItem();
                }
                break;
            case R.id.clDeleteGroup:
                showDeleteChatDialog();
                break;
            case R.id.ivGroupChatAvatar:
                // The avatar opens the image chooser only in edit mode; handleEdit and handleDone
                // also toggle its clickability.
                if (isInEditMode()) {
                    onClickGroupChatAvatar();
                }
                break;
            default:
                break;
        }
    }

    private void onClickEdit() {
        // handleMenu reads the menu from the toolbar, so both menu actions need it.
        if(toolbar == null) {
            Log.d(TAG, "onClickEdit() called: toolbar is null");
            return;
        }
        // The menu is switched first because handleMenu also sets the edit-mode flag that later
        // rebuilds in populateMembers read.
        handleMenu(false);
        handleEdit();
    }

    private void onClickDone() {
        if(toolbar == null) {
            Log.d(TAG, "onClickDone() called: toolbar is null");
            return;
        }
        handleMenu(true);
        handleDone();
    }

    /**
     * isVisible means "show the Edit item", which is view mode; the edit-mode flag is therefore
     * set to its opposite, and the Done item gets the opposite visibility of Edit.
     */
    private void handleMenu(boolean isVisible) {
        setIsInEditMode(!isVisible);
        MenuItem editMenuItem = toolbar.getMenu().findItem(R.id.menu_edit);
        MenuItem doneMenuItem = toolbar.getMenu().findItem(R.id.menu_done);
        editMenuItem.setVisible(isVisible);
        doneMenuItem.setVisible(!isVisible);
    }

    private void onClickGroupChatAvatar() {
        Log.d(TAG, "onClickGroupChatAvatar() called");
        createImageChooserDialog();
    }


    private void onClickAddItem() {
        Log.d(TAG, "onClickAddItem() called");
        // Opens ChatCreationActivity for this room, passing the chat id and the ids of the members
        // currently listed (including the logged-in user when known) under the "list" key.
        Intent intent = new Intent(getApplicationContext(), ChatCreationActivity.class);
        ArrayList<String> list = new ArrayList<>();
        loadMembersIdList(list);
        Bundle bundle = new Bundle();
        bundle.putString(CHAT_ID, chatRoom.getChatId());
        bundle.putStringArrayList("list", list);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void loadMembersIdList(ArrayList<String> list) {
        for (RosterUser member : members) {
            list.add(member.getFieldValue(RosterUser.ID));
        }
    }

    private void setupBottomOptionPanel() {
        // The mute row is hidden and the delete row is shown only to admins.
        vgMute.setVisibility(View.GONE);
        vgDelete.setVisibility(isLoggedInUserGroupAdmin() ? View.VISIBLE : View.GONE);
    }

    private void muteGroup() {
        Log.d(TAG, "onClickMuteGroup() called");
        Toast.makeText(this, R.string.not_implemented, Toast.LENGTH_SHORT).show();
    }

    private void showDeleteChatDialog() {
        // The positive button deletes the chat; the negative listener is empty, so that button
        // only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.chat_delete_dialog_title))
                .setMessage(getString(R.string.chat_delete_dialog_message))
                .setPositiveButton(getString(R.string.chat_delete_dialog_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteChatRoom();
                            }
                        })
                .setNegativeButton(getString(R.string.chat_delete_dialog_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    private void showLeaveChatDialog() {
        // Confirming hands off to handleLeave, which may transfer the admin role first; the Yes/No
        // labels are shared with the delete dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.chat_leave_dialog_title))
                .setMessage(getString(R.string.chat_leave_dialog_message))
                .setPositiveButton(getString(R.string.chat_delete_dialog_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handleLeave();
                            }
                        })
                .setNegativeButton(getString(R.string.chat_delete_dialog_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    private void deleteChatRoom() {
        // Both results are moved to the UI thread. On success the chat is marked deleted, a toast
        // is shown and the app returns to MainActivity, finishing this screen; on failure the
        // server's error message is shown and the screen stays.
        getGrid().getChatManager().deleteChat(chatRoom.getChatId(), new ChatRoomDeleteCallback() {
                    @Override
                    public void onChatDelete(ChatRoom... chatRooms) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsChatDeleted = true;
                                Toast.makeText(GroupChatInfoActivity.this, R.string.chat_deleted_info,
                                        Toast.LENGTH_SHORT).show();
                                startMainActivity();
                            }
                        });
                    }

                    @Override
                    public void onChatDeleteError(GridError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GroupChatInfoActivity.this, error.getErrorMessage(),
                                        Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
        );
    }

    private void leaveChatRoom() {
        // Same flow as deleteChatRoom, but on success the toast reports that the chat was left.
        getGrid().getChatManager().leaveChat(chatRoom.getChatId(), new ChatRoomLeaveCallback() {
                    @Override
                    public void onChatLeave(ChatRoom... chatRooms) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsChatDeleted = true;
                                Toast.makeText(GroupChatInfoActivity.this, R.string.chat_left_info,
                                        Toast.LENGTH_SHORT).show();
                                startMainActivity();
                            }
                        });
                    }

                    @Override
                    public void onChatLeaveError(GridError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GroupChatInfoActivity.this, error.getErrorMessage(),
                                        Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
        );
    }

    private void handleLeave() {
        // An admin with at least one active member first promotes a member so the group still has
        // an admin, and leaves only after that succeeds. Example: an admin with active members [X,
        // Y] makes X admin, then leaves. Everyone else leaves directly.
        if (isLoggedInUserGroupAdmin() && chatRoom.getActiveMembers(true).size() > 0) {
            setNewRoleToOnlyMemberToLeaveChat();
        } else {
            leaveChatRoom();
        }
    }

    private void setNewRoleToOnlyMemberToLeaveChat() {
        // Promotes the first entry of getActiveMembers(true). The success callback calls
        // leaveChatRoom from the callback thread, whose own results are marshalled to the UI
        // thread; on failure a long toast is shown and nothing is left.
        getGrid().getChatManager().setRole(chatRoom.getChatId(), chatRoom.getActiveMembers(true).get(0).getId(),
                ChatRoom.CHAT_ROLE_TYPE_ADMIN, new ChatRoomChangeRoleCallback() {
                    @Override
                    public void onChatMemberRoleChanged() {
                        leaveChatRoom();
                    }

                    @Override
                    public void onChatMemberRoleChangeError(GridError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GroupChatInfoActivity.this, R.string.group_chat_leave_admin_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    private void startMainActivity() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes activities
        // above it instead of stacking a new one; this screen is then finished.
        Intent restartMainActivity = new Intent(this, MainActivity.class);
        restartMainActivity.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        startActivity(restartMainActivity);
        finish();
    }


    private void setChatRoom() {
        // Linear search of the provider's rooms for the requested id, taking the first match;
        // ChatRoomProvider.INSTANCE.get() must already hold data here. Rooms with a null id are
        // skipped.
        Collection<ChatRoom> chatRooms = ChatRoomProvider.INSTANCE.get().getChatRooms();
        for (ChatRoom chatRoom : chatRooms) {
            if (chatRoom.getChatId() != null && chatRoom.getChatId().equals(this.chatId)) {
                this.chatRoom = chatRoom;
                break;
            }
        }
        // On a miss the error toast is shown and the activity finishes, which onCreate detects
        // through isFinishing.
        if (this.chatRoom == null) {
            Toast.makeText(this, getText(R.string.chat_info_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    final void removeLayout(@Nullable RosterUser rosterUser) {
        // No-op for a null user, a null id, or an id with no row; otherwise the row is dropped
        // from the map and the container, its click listener is cleared, and the counter is
        // lowered. Example: removing 12 rows with the counter at 10 lowers it to 0, where it then
        // stays.
        if (rosterUser == null || rosterUser.getFieldValue(RosterUser.ID) == null) {
            Log.d(TAG, "removeLayout() called: unable to remove layout");
            return;
        }
        if(views.get(rosterUser.getFieldValue(RosterUser.ID)) == null) {
            Log.d(TAG, "removeLayout() called: user not contained by the view");
            // view is already removed
            return;
        }

        View view = views.get(rosterUser.getFieldValue(RosterUser.ID));
        views.remove(rosterUser.getFieldValue(RosterUser.ID));

        view.setOnClickListener(null);
        membersWrapper.removeView(view);
        if (incrementShownViews > 0) {
            incrementShownViews -= 1;
        }
    }

    /**
     * Fills a normal member row: an existing row for the id is refreshed in place, otherwise
     * item_user_info is inflated detached from membersWrapper.
     */
    private void addLayout(@Nullable RosterUser rosterUser) {
        if (rosterUser == null || rosterUser.getFieldValue(RosterUser.ID) == null) {
            Log.d(TAG, "addLayout() called: unable to add layout");
            return;
        }
        View view;
        if (views.get(rosterUser.getFieldValue(RosterUser.ID)) != null) {
            view = views.get(rosterUser.getFieldValue(RosterUser.ID));
        } else {
            view = LayoutInflater.from(this).inflate(R.layout.item_user_info, membersWrapper, false);
        }
        TextView tvUserName = view.findViewById(R.id.tv_item_user_info_name);
        TextView tvUserNumber = view.findViewById(R.id.tv_item_user_info_number);
        PresenceImageView ivProfileImage = view.findViewById(R.id.iv_item_user_info_avatar);
        View divider = view.findViewById(R.id.v_item_user_view_border);
        tvUserName.setText(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME));
        // The number shown is derived from the extension field by
        // RosterUtils.extractNumberFromExtension.
        tvUserNumber.setText(RosterUtils.extractNumberFromExtension(rosterUser.getFieldValue(RosterUser.EXTENSION)));
        divider.setVisibility(View.VISIBLE);
        String avatarUrl = rosterUser.getFieldValue(RosterUser.AVATAR);
        // A non-empty avatar value is turned into a download link when avatar data is loaded;
        // otherwise the raw value is passed to Glide as is.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Avatar avatarState = AvatarProvider.INSTANCE.getAvatar();
            if(avatarState != null) {
                // Use loaded avatar
                avatarUrl = avatarState.getAvatarDownloadLink(avatarUrl);
            } else {
                Log.w(TAG, "We can't obtain avatar download link.");
            }
        }
        ivProfileImage.setPresence(rosterUser.getPresence());

        // The round initials drawable built from the display name is shown while the avatar loads.
        Glide.with(view.getContext())
                .load(avatarUrl)
                .placeholder(CustomInitialsDrawable.builder(ivProfileImage.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME)))
                .transform(new CircleTransform(view.getContext()))
                .into(ivProfileImage);

        // Only a newly inflated row gets the profile click listener, a map entry and a place in
        // the container, so refreshing an existing row never adds it twice.
        if (views.get(rosterUser.getFieldValue(RosterUser.ID)) == null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startProfileActivity(rosterUser);
                }
            });
            views.put(rosterUser.getFieldValue(RosterUser.ID), view);
            membersWrapper.addView(view);
        }
    }

    private void startProfileActivity(RosterUser rosterUser) {
        // Passes the member's fields as extras; "type" is 2 when the member's id equals the
        // signed-in user's id and 1 otherwise, with Objects.equals tolerating null ids.
        Intent profileIntent = new Intent(GroupChatInfoActivity.this, ProfileActivity.class);
        profileIntent.putExtra("extension", rosterUser.getFieldValue(RosterUser.EXTENSION));
        profileIntent.putExtra("job_title", rosterUser.getFieldValue(RosterUser.JOB_TITLE));
        profileIntent.putExtra("avatar", rosterUser.getFieldValue(RosterUser.AVATAR));
        profileIntent.putExtra("company", RosterUtils.getCompanyNameForRosterUser(rosterUser, this));
        profileIntent.putExtra("username", rosterUser.getFieldValue(RosterUser.DISPLAY_NAME));

        RosterUser loggedInUser = getLoggedInUser();
        if (loggedInUser != null && Objects.equals(rosterUser.getFieldValue(RosterUser.ID), loggedInUser.getFieldValue(RosterUser.ID))) {
            profileIntent.putExtra("type", 2);

        } else {
            profileIntent.putExtra("type", 1);
        }

        profileIntent.putExtra("uid", rosterUser.getFieldValue(RosterUser.ID));
        startActivity(profileIntent);
    }


    /**
     * After the roster is fetched the counter is reset and the member rows are rebuilt; a fetch
     * error is only logged and the current rows stay.
     */
    DataProviderObtainingCallback<Roster> dataRosterProviderObtainingCallback = new DataProviderObtainingCallback<Roster>() {
        @Override
        public void onSuccess(Roster result) {
            incrementShownViews = 0;
            populateMembers();
        }

        @Override
        public void onError(String message) {
            Log.d(TAG, "onError() called with: message = [" + message + "]");
        }
    };

    /**
     * Every update rebuilds the member list. If the update contains this room (matched by chat
     * id), the toolbar, top panel and bottom panel are set up again from this.chatRoom.
     */
    private final DataClientItemsUpdateCallback itemsUpdateCallback = new DataClientItemsUpdateCallback() {
        @Override
        public void onUpdate(final Collection<? extends PersistableModel> instances) {
            Log.d(TAG, "onUpdate() called with: instances = [" + instances + "]");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset first so the rebuild pages from the first member again.
                    incrementShownViews = 0;
                    populateMembers();
                    for (PersistableModel model : instances) {
                        if (!(model instanceof ChatRoom)) {
                            continue;
                        }
                        ChatRoom chatRoom = (ChatRoom) model;
                        if (chatRoom.getChatId() != null && chatRoom.getChatId().equals(GroupChatInfoActivity.this.chatRoom.getChatId())) {
                            setUpToolbar();
                            setUpTopPanel();
                            setupBottomOptionPanel();

                            break;
                        }
                    }
                }
            });

        }
    };

    /**
     * Keeps mHasConnectionFailed in step with the connection; connecting and error events leave it
     * unchanged.
     */
    AuthListener mAuthListener = new AuthListener() {
        @Override
        public void onConnected() {
            mHasConnectionFailed = false;
        }

        @Override
        public void onDisconnected() {
            mHasConnectionFailed = true;
        }

        @Override
        public void onConnecting() {
            // no action
        }

        @Override
        public void onError(GridError gridError) {
            // no action
        }
    };

    /**
     * Reacts to a deletion of this chat made elsewhere: it shows a toast and marks the chat
     * deleted, which changes Back and blocks adding members, but leaves the screen open.
     */
    private ChatListenerAdapter mChatListener = new ChatListenerAdapter() {
        @Override
        public void onChatDelete(final ChatRoom... chatRooms) {
            // Skipped when this screen already marked the chat deleted itself, so its own delete
            // or leave does not raise a second toast.
            if (!mIsChatDeleted) {
                for (final ChatRoom chatRoom : chatRooms) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Objects.equals(chatRoom.getChatId(), chatId)) {
                                Toast.makeText(GroupChatInfoActivity.this,
                                        R.string.chat_removed_from_group, Toast.LENGTH_LONG).show();
                                mIsChatDeleted = true;
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onChatDeleteError(GridError gridError) {
            Log.e(TAG, "onChatDeleteError: ");
        }
    };

    /**
     * Used by saveGroupChatNameIfNeeded. After a successful rename the toolbar shows the typed
     * name, or the resolved room name when the field is empty.
     */
    ChatRoomUpdateCallback chatRoomUpdateCallback = new ChatRoomUpdateCallback() {
        @Override
        public void onChatUpdate() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(TextUtils.isEmpty(groupChatName.getText().toString())) {
                        toolbar.setTitle(chatRoom.getResolvedChatName());
                    } else {
                        toolbar.setTitle(groupChatName.getText().toString());
                    }

                }
            });
        }

        @Override
        public void onChatUpdateError(GridError gridError) {
            Toast.makeText(GroupChatInfoActivity.this, R.string.error_occurred_message, Toast.LENGTH_SHORT).show();

        }
    };

    private void handleEdit() {
        // The name becomes editable only for non-direct chats; the avatar turns clickable with a
        // camera background, and the rows are swapped for removable ones.
        if(chatRoom != null && !chatRoom.isDirectChat()) {
            groupChatName.setEnabled(true);
            groupChatName.setClearIconVisibility(true);
        }
        groupChatAvatar.setClickable(true);
        groupChatAvatar.setBackgroundResource(R.drawable.grey_camera_placeholder );
        showEditGroupListView();
    }

    private void handleDone() {
        // Reverses handleEdit and rebuilds normal rows before sending a rename request.
        groupChatAvatar.setClickable(false);
        groupChatName.setEnabled(false);
        groupChatName.setClearIconVisibility(false);
        groupChatAvatar.setBackgroundResource(R.drawable.group_chat_icon_placeholder);
        hideEditGroupListView();
        saveGroupChatNameIfNeeded();
    }

    private void saveGroupChatNameIfNeeded() {
        // check if name has changed
        if(chatRoom != null && !chatRoom.isDirectChat() && !groupChatName.getText().toString().equals(chatRoom.getChatName())) {
                getChatManager().updateChatName(chatRoom.getChatId(), groupChatName.getText().toString(), chatRoomUpdateCallback);
        }
    }

    private void showError(GridError gridError) {
        // A null error falls back to the generic error string.
        if (gridError == null) {
            Toast.makeText(GroupChatInfoActivity.this, R.string.error_occurred_message,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(GroupChatInfoActivity.this, gridError.getErrorMessage(),
                    Toast.LENGTH_LONG).show();
        }

    }

    private void handleFinish(final GridError gridError) {
        // Activity.runOnUiThread runs the block at once when already on the main thread, so calls
        // from onCreate finish synchronously.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showError(gridError);
                finish();
            }
        });
    }

    private void showEditGroupListView() {
        // Every row must be removed first because addLayout and addEditLayout reuse any row found
        // in views by id, and the two row layouts use different child ids.
        for(RosterUser user : members) {
            removeLayout(user);
        }
        removeShowAllUsersLayout();
        populateViewEditList();
    }

    /**
     * Like addLayout but with the removable row layout, and without a profile click on the row
     * itself.
     */
    private void addEditLayout(@Nullable final RosterUser rosterUser) {
        if (rosterUser == null || rosterUser.getFieldValue(RosterUser.ID) == null) {
            Log.d(TAG, "addLayout() called: unable to add layout");
            return;
        }
        View view;
        if (views.get(rosterUser.getFieldValue(RosterUser.ID)) != null) {
            view = views.get(rosterUser.getFieldValue(RosterUser.ID));
        } else {
            view = LayoutInflater.from(this).inflate(R.layout.item_user_remove_info, membersWrapper, false);
        }
        TextView tvUserName = view.findViewById(R.id.tv_item_user_remove_info_name);
        TextView tvUserNumber = view.findViewById(R.id.tv_item_user_remove_info_number);
        PresenceImageView ivProfileImage = view.findViewById(R.id.iv_item_user_remove_info_avatar);
        View divider = view.findViewById(R.id.v_item_user_remove_view_border);
        tvUserNumber.setText(RosterUtils.extractNumberFromExtension(rosterUser.getFieldValue(RosterUser.EXTENSION)));
        divider.setVisibility(View.VISIBLE);
        RosterUser loggedInUser = getLoggedInUser();
        // The signed-in user is labelled as "you", with an admin label when the user is an admin,
        // and gets no remove button; every other member gets a remove icon that opens the
        // confirmation dialog.
        if (loggedInUser != null && Objects.equals(rosterUser.getFieldValue(RosterUser.ID), loggedInUser.getFieldValue(RosterUser.ID))) {
            tvUserName.setText(R.string.group_chat_info_you);
            if(isLoggedInUserGroupAdmin()) {
                view.findViewById(R.id.tv_item_user_remove_info_admin_label).setVisibility(View.VISIBLE);
            }
        } else {
            tvUserName.setText(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME));
            ImageView ivRemoveItem = view.findViewById(R.id.iv_item_user_remove_info_remove);
            ivRemoveItem.setVisibility(View.VISIBLE);
            ivRemoveItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveMemberDialog(rosterUser);
                }
            });

        }

        String avatarUrl = rosterUser.getFieldValue(RosterUser.AVATAR);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Avatar avatarState = AvatarProvider.INSTANCE.getAvatar();
            if(avatarState != null) {
                // Use loaded avatar
                avatarUrl = avatarState.getAvatarDownloadLink(avatarUrl);
            } else {
                Log.w(TAG, "We can't obtain avatar download link.");
            }
        }
        ivProfileImage.setPresence(rosterUser.getPresence());
        Glide.with(view.getContext())
                .load(avatarUrl)
                .placeholder(CustomInitialsDrawable.builder(ivProfileImage.getContext())
                        .startConfig() // optional
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey) // optional
                        .endConfig() // complete
                        .buildRound(rosterUser.getFieldValue(RosterUser.DISPLAY_NAME)))
                .transform(new CircleTransform(view.getContext()))
                .into(ivProfileImage);

        // As in addLayout, only a newly inflated row is stored and attached.
        if (views.get(rosterUser.getFieldValue(RosterUser.ID)) == null) {
            views.put(rosterUser.getFieldValue(RosterUser.ID), view);
            membersWrapper.addView(view);
        }
    }

    /**
     * The inverse of showEditGroupListView: it removes all rows and the "show all" row, then
     * rebuilds normal rows.
     */
    private void hideEditGroupListView() {
        for(RosterUser user : members) {
            removeLayout(user);
        }

        removeShowAllUsersLayout();
        populateViewList();
    }

    /**
     * Same paging as populateViewList, but it builds removable rows and uses the edit "show all"
     * row.
     */
    final void populateViewEditList() {
        if (incrementShownViews == ITEMS_SHOWN) {
            for (int i = incrementShownViews; i < members.size(); i++) {
                addEditLayout(members.get(i));
            }
            return;
        }
        for (RosterUser rosterUser : members) {
            if (incrementShownViews < ITEMS_SHOWN) {
                addEditLayout(rosterUser);
                incrementShownViews += 1;
            } else {
                addShowAllEditUsersLayout();
                return;
            }
        }
    }

    private void showRemoveMemberDialog(final RosterUser rosterUser) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.chat_delete_member_dialog_title);
        builder.setMessage(String.format(getString(R.string.chat_delete_member_dialog_description),
                rosterUser.getFieldValue(RosterUser.DISPLAY_NAME)));
        builder.setPositiveButton(R.string.chat_delete_member_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeMember(rosterUser);
            }
        });
        builder.setNegativeButton(R.string.chat_delete_member_dialog_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // Not cancelable, so only the two buttons close the dialog; confirming calls removeMember
        // for this user.
        builder.setCancelable(false);
        builder.show();
    }

    private void addShowAllEditUsersLayout() {
        // Edit-mode twin of addShowAllUsersLayout; after the 200 ms delay it adds the remaining
        // removable rows.
        showAllParticipantsView = LayoutInflater.from(this).inflate(R.layout.item_show_all, membersWrapper, false);
        showAllParticipantsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        populateViewEditList();
                        removeShowAllUsersLayout();
                    }
                }, 200);
            }
        });
        membersWrapper.addView(showAllParticipantsView);
    }

    /**
     * Does nothing when the grid or chat manager is missing. Success changes nothing locally; the
     * rows change only when a later update runs populateMembers. Errors show the server message on
     * the UI thread.
     */
    private void removeMember(RosterUser rosterUser) {
        Grid grid = getGrid();
        if(grid == null || grid.getChatManager() == null) {
            return;
        }
        grid.getChatManager().removeMember(chatRoom.getChatId(),
                rosterUser.getFieldValue(RosterUser.ID),
                new RemoveChatMemberCallback() {
                    @Override
                    public void onChatMemberRemoved() {
                        // nothing todo here
                    }

                    @Override
                    public void onChatMemberRemovedError(GridError gridError) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), gridError.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Synchronized on the activity; the flag is written by handleMenu and read when choosing the
     * row style in the UI runnable of populateMembers.
     */
    public synchronized boolean isInEditMode() {
        return mIsInEditMode;
    }

    public synchronized void setIsInEditMode(boolean isEditMode) {
        mIsInEditMode = isEditMode;
    }
}
