/*
 * Backs the chat-list search screen's adapter: it keeps the visible list of chat rooms and answers
 * the adapter's item queries. It also routes row clicks to opening a chat, calling, leaving,
 * viewing info or a profile, or sending a meeting invite. The data comes from a
 * ChatRoomListFiltered snapshot passed to the public setData. search() filters that snapshot and
 * swaps the shown list, dropping direct chats that have no messages. At most one row is expanded
 * at a time; the chat id in selected and the row index in currentPosition track it. setAdapter
 * must be called before any data or expand call, since those notify mAdapter.
 */
package io.summa.coligo.softphone.adapter.chatlist.search;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.RecyclerViewAdapterUtils;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.ConnectivityInfo;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.chatroom.BackgroundMessagingService;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.ChatRoomDeleteCallback;
import io.summa.coligo.grid.chatroom.client.ChatRoomListFiltered;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.ChatInfoActivity;
import io.summa.coligo.softphone.activity.GroupChatInfoActivity;
import io.summa.coligo.softphone.activity.ProfileActivity;
import io.summa.coligo.softphone.adapter.ISimpleAdapterProvider;
import io.summa.coligo.softphone.adapter.chatlist.ChatListActions;
import io.summa.coligo.softphone.adapter.chatlist.ChatUtils;
import io.summa.coligo.softphone.helper.CallHelper;
import io.summa.coligo.softphone.helper.CommonHelper;
import io.summa.coligo.softphone.utils.RosterUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class ChatListSearchAdapterProvider implements ISimpleAdapterProvider<ChatRoom> {

    public static final String TAG = ChatListSearchAdapterProvider.class.getSimpleName();
    /**
     * Adapter that gets change notifications; it is null until setAdapter is called, and every
     * notify call below needs it set.
     */
    private ChatListSearchAdapter mAdapter;
    private Context mContext;
    /**
     * Rows currently shown, in display order; positions from the RecyclerView index into this
     * list.
     */
    private List<ChatRoom> mData;
    private int NO_POSITION = RecyclerView.NO_POSITION;
    /**
     * Chat id of the expanded row, or "" when none. It is null only before the first expand or
     * reset.
     */
    private String selected;
    /**
     * Adapter index of the expanded row, so it can be collapsed when another row expands;
     * NO_POSITION when nothing is expanded.
     */
    private int currentPosition = RecyclerView.NO_POSITION;
    /**
     * Last full snapshot given to setData; search() always filters this snapshot, not the shown
     * list, so an earlier search term does not narrow a later one.
     */
    private ChatRoomListFiltered chatRoomListFiltered = new ChatRoomListFiltered();

    public ChatListSearchAdapterProvider(Context context) {
        mData = new LinkedList<>();
        mContext = context;
    }

    public void setAdapter(ChatListSearchAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Replaces the shown list with the search result by swapping the reference rather than
     * copying, so the new list becomes mData itself.
     */
    private void setData(List<ChatRoom> data) {
        mData.clear();
        mData = data;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the snapshot for later searches and refills the existing list in place with its
     * non-empty chats, then redraws every row.
     */
    public void setData(ChatRoomListFiltered chatRoomListFiltered) {
        this.chatRoomListFiltered = chatRoomListFiltered;
        mData.clear();
        mData.addAll(filterEmptyChats(chatRoomListFiltered.getChatRooms()));
        mAdapter.notifyDataSetChanged();
    }

    public String getAvatar(ChatRoom item) {
        return item.getAvatarLink();
    }

    @Override
    public int getItemCount() {
        if (mData == null) {
            return 0;
        }
        return mData.size();
    }

    /**
     * Expands the row holding the view. If a different row is open, that row is collapsed first,
     * so only one stays expanded.
     */
    public void expandItem(@Nullable View v) {
        Log.d(TAG, "expandItem() called with: getPosition = [" + getPosition(v) + "]");
        int position = getPosition(v);

        if (position == NO_POSITION) {
            Log.e(TAG, "expandItem: no position");
            return;
        }

        ChatRoom chatRoom= getItem(position);

        String id = chatRoom.getChatId();

        // selected is always set whenever currentPosition is valid, so the equals call has a
        // non-null receiver here. Tapping the already-open row skips the collapse and just
        // refreshes it.
        if (currentPosition != RecyclerView.NO_POSITION && !selected.equals(id)) {
            collapseItemOnPosition(currentPosition);
        }

        selected = id;
        currentPosition = position;

        // Only this row is rebound; the view binder is expected to read isSelected() to pick the
        // expanded layout.
        mAdapter.notifyItemChanged(position);
    }

    public void collapseItem(@Nullable View v) {
        Log.d(TAG, "collapseItem() called with: getPosition = [" + getPosition(v) + "]");
        int position = getPosition(v);

        if (position == NO_POSITION) {
            Log.e(TAG, "collapseItem: no position");
            return;
        }

        collapseItemOnPosition(position);
    }

    /**
     * Clears the selection before notifying, so the rebind of that row sees it as collapsed.
     */
    private void collapseItemOnPosition(int position) {
        selected = "";
        currentPosition = RecyclerView.NO_POSITION;
        mAdapter.notifyItemChanged(position);
    }

    /**
     * Maps a clicked child view to its adapter index through its ViewHolder. It returns
     * NO_POSITION for a null view, a view outside a holder, or a holder that is not bound (for
     * example, during a layout change). Callers must check for that value before indexing.
     */
    private int getPosition(@Nullable View v) {
        if (v == null) {
            Log.e(TAG, "getPosition: view null");
            return NO_POSITION;
        }

        RecyclerView.ViewHolder holder = RecyclerViewAdapterUtils.getViewHolder(v);

        if (holder == null) {
            Log.e(TAG, "expandToggled:  recycler view does not exist");
            return NO_POSITION;
        }

        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            Log.e(TAG, "expandToggled: no position");
            return NO_POSITION;
        }

        return position;
    }

    @Override
    public void resetSelected() {
        selected = "";
    }

    /**
     * Objects.equals handles a null selected, so no row matches before the first expand.
     */
    boolean isSelected(ChatRoom item) {
        return Objects.equals(selected, item.getChatId());
    }

    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> itemsSnapshot) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public ChatRoom getItem(int position) {
        return new LinkedList<>(mData).get(position);
    }

    public String getTitle(ChatRoom item) {
        return item.getResolvedChatName();
    }

    /**
     * Asks for confirmation before leaving. Nothing happens without a context, and only the
     * positive button starts the deletion.
     */
    private void deleteChat(final ChatRoom chatRoom) {
        if (mContext != null) {
            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.chat_delete_dialog_title))
                    .setMessage(mContext.getString(R.string.chat_delete_dialog_message))
                    .setPositiveButton(mContext.getString(R.string.chat_delete_dialog_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Records the dialog click event before acting on it.
                            HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, id);
                            deleteChatRoom(chatRoom);
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.chat_delete_dialog_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            HeapInternal.capture_android_content_DialogInterface_OnClickListener_onClick(dialog, id);
                            //cancel dialog, do nothing
                        }
                    })
                    .show();
        }
    }

    /**
     * Sends the delete to the chat manager. Both outcomes post their toast through runOnUiThread,
     * because the callback may run off the main thread. That cast needs mContext to be an
     * Activity.
     */
    private void deleteChatRoom(ChatRoom chatRoom) {
        GridProvider.INSTANCE.obtain(mContext).getChatManager().deleteChat(chatRoom.getChatId(), new ChatRoomDeleteCallback() {
            @Override
            public void onChatDelete(ChatRoom... chatRooms) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonHelper.getInstance().showToast(
                                mContext,
                                R.string.chat_deleted_info);
                    }
                });
            }

            @Override
            public void onChatDeleteError(GridError error) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server's error text is shown as is, in place of a fixed string.
                        CommonHelper.getInstance().showToast(
                                mContext,
                                error.getErrorMessage());
                    }
                });

            }
        });
    }

    /**
     * Entry point for every row action. It first checks that the device has network and then that
     * the grid connection is CONNECTED, and shows a toast and stops if either fails. Checking
     * network first gives the more specific message when offline.
     */
    void clickAction(ChatListActions action, View view) {

        if (!ConnectivityInfo.INSTANCE.isNetworkConnected()) {
            CommonHelper.getInstance().showToast(mContext, R.string.no_internet_connection);
            return;
        }

        if (GridProvider.INSTANCE.obtain(mContext).getConnectionManager().getConnectionState() != ConnectionManager.ConnState.CONNECTED) {
            CommonHelper.getInstance().showToast(mContext, R.string.connection_not_connected);
            return;
        }

        switch (action) {
            case DEFAULT:
                itemClicked(view);
                break;
            case CALL:
                callClicked(view);
                break;
            case LEAVE:
                leaveClicked(view);
                break;
            case MUTE:
                muteClicked(view);
                break;
            case PROFILE:
                avatarClicked(view);
                break;
            case INFO:
                infoClicked(view);
                break;
            case MEETING_INVITE:
                meetingInviteClicked(view);
                break;
            // Action values with no case here show a generic not-supported toast.
            default:
                CommonHelper.getInstance().showToast(mContext, R.string.message_action_not_supported);
                break;
        }
    }

    /**
     * Only validates the position; muting is not performed and the user sees a not-implemented
     * toast.
     */
    private void muteClicked(View v) {
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(TAG, "muteClicked: no position");
            return;
        }
        CommonHelper.getInstance().showToast(mContext, R.string.not_implemented);
    }

    /**
     * Leaving a chat runs the same confirmed deletion as deleteChat.
     */
    private void leaveClicked(View v) {
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(TAG, "muteClicked: no position");
            return;
        }
        ChatRoom item = getItem(position);

        deleteChat(item);
    }

    /**
     * Calls the other party of a one-to-one chat. A room whose getMembers(true) list does not have
     * exactly one entry is refused with a group-chat toast. For example, a room with three members
     * returns at the size check and never looks up a number.
     */
    private void callClicked(View v) {
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(TAG, "callClicked: no position");
            return;
        }
        ChatRoom chatRoom = getItem(position);

        try {
            // A security error while reading members ends the click with only a log entry, and no
            // toast is shown.
            if (chatRoom.getMembers(true).size() != 1) {
                CommonHelper.getInstance().showToast(mContext, R.string.chat_no_calls_for_group_chat);
                return;
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }

        // The number stays null if the lookup fails or throws, and both cases fall through to the
        // no-numbers toast below.
        String number = null;
        try {
            number = ChatUtils.findNumberOfChatMember(chatRoom.getMembers(true).get(0).getId());
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (number == null) {
            CommonHelper.getInstance().showToast(mContext, R.string.no_phone_numbers_found);
        } else {
            CallHelper.getInstance().call(mContext, number);
        }
    }

    /**
     * Opens the conversation screen, passing the room id under the "chat_id" key.
     */
    private void itemClicked(View v) {
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(TAG, "itemClicked: no position");
            return;
        }
        ChatRoom chatRoom = getItem(position);

        Intent intent = new Intent(mContext, ChatActivity.class);
        Bundle b = new Bundle();
        b.putString("chat_id", chatRoom.getChatId());
        intent.putExtras(b);

        mContext.startActivity(intent);

    }

    /**
     * Direct chats open the one-to-one info screen and all others open the group screen. Both get
     * the room id under "chat_id".
     */
    private void infoClicked(View v) {
        Intent intent;
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(TAG, "infoClicked: no position");
            return;
        }
        ChatRoom chatRoom = getItem(position);

        if (chatRoom.isDirectChat()) {
            intent = new Intent(mContext, ChatInfoActivity.class);
        } else {
            intent = new Intent(mContext, GroupChatInfoActivity.class);
        }


        Bundle b = new Bundle();
        b.putString("chat_id", chatRoom.getChatId());
        intent.putExtras(b);

        mContext.startActivity(intent);
    }

    /**
     * Sends the current user's meeting invite URL as a chat message through the background
     * messaging service. The result toast is posted on the UI thread, so mContext must be an
     * Activity here as well.
     */
    private void meetingInviteClicked(View v) {
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(TAG, "meetingInviteClicked: no position");
            return;
        }

        ChatRoom chatRoom = getItem(position);

        String message = GridProvider.INSTANCE.obtain(mContext).getMeetingsManager().getInviteMeetingUrl();
        BackgroundMessagingService.enqueueSendMessage(mContext, chatRoom.getChatId(), message, new Callback() {
            @Override
            public void onSuccess() {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonHelper.getInstance().showToast(mContext, mContext.getString(R.string.chat_meeting_invite_sent));
                    }
                });
            }

            @Override
            public void onError() {
                Log.e(TAG, "onError: ");
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonHelper.getInstance().showToast(mContext, mContext.getString(R.string.chat_meeting_invite_sending_fail));
                    }
                });
            }
        });
    }

    /**
     * The term is matched against the stored snapshot, and the result goes through the same
     * empty-chat filter as setData before it replaces the shown list.
     */
    public void search(String termin) {
        setData(filterEmptyChats(chatRoomListFiltered.search(termin)));
    }

    /**
     * Gives the label for the last message's sender. It returns the localized "you" string when
     * the active user sent it, otherwise the roster display name. It returns null when there is no
     * sender id, no roster match or no display name.
     */
    String resolveSender(ChatRoom chatRoom) {
        // With no active auth model, the self check is skipped and the roster lookup decides the
        // label.
        AuthModel authm = AuthModelProvider.INSTANCE.getActiveModel();
        if (authm != null) {
            try {
                if (Objects.equals(authm.getUserId(), chatRoom.getLastMessageFrom())) {
                    return mContext.getString(R.string.group_chat_info_you);
                }
            } catch (
                    GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        String display = null;
        if (!TextUtils.isEmpty(chatRoom.getLastMessageFrom())) {
            RosterUser rosterUser = ChatUtils.resolveRosterUser(chatRoom.getLastMessageFrom());
            if (rosterUser != null) {
                display = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);
            }
        }
        return display;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Opens the profile of the single member of a one-member chat. Rooms with any other member
     * count, or whose member cannot be found in the roster, do nothing.
     */
    private void avatarClicked(View v) {
        RosterUser rosterUser = null;
        int position = getPosition(v);
        if (position == NO_POSITION) {
            Log.e(TAG, "itemClicked: no position");
            return;
        }
        ChatRoom item = getItem(position);

        int memberSize;
        try {
            memberSize = item.getMembers(true).size();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        if (memberSize == 1) {
            try {
                rosterUser = ChatUtils.resolveRosterUser(item.getMembers(true).get(0).getId());
            } catch (GeneralSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (rosterUser != null) {
                String extension = rosterUser.getFieldValue(RosterUser.EXTENSION);
                String jobTitle = rosterUser.getFieldValue(RosterUser.JOB_TITLE);
                String avatar = rosterUser.getFieldValue(RosterUser.AVATAR);
                String displayName = rosterUser.getFieldValue(RosterUser.DISPLAY_NAME);

                Intent i = new Intent(mContext, ProfileActivity.class);
                i.putExtra("extension", extension);
                i.putExtra("job_title", jobTitle);
                i.putExtra("avatar", avatar);
                // The company name is worked out from the roster entry, not read from one of its
                // fields.
                i.putExtra("company", RosterUtils.getCompanyNameForRosterUser(rosterUser, mContext));
                i.putExtra("username", displayName);
                i.putExtra("type", 1);
                i.putExtra("uid", rosterUser.getFieldValue(RosterUser.ID));

                mContext.startActivity(i);
            }
        }
    }

    /**
     * Keeps every non-direct chat, and keeps a direct chat only when it has a non-empty last
     * message type. For example, a group with no messages is kept, while a direct chat that was
     * never written to is dropped. The result is a new list, and the source is not changed.
     */
    private ArrayList<ChatRoom> filterEmptyChats(Collection<ChatRoom> source) {
        ArrayList<ChatRoom> result = new ArrayList<>();
        for (ChatRoom chat : source) {
            // The second chat.isDirectChat() is always true when reached, because && binds tighter
            // than ||. The test is the same as: not direct, or has a message type.
            if (!chat.isDirectChat() || !TextUtils.isEmpty(chat.getLastMessageType()) && chat.isDirectChat()) {
                result.add(chat);
            }
        }
        return result;
    }
}
