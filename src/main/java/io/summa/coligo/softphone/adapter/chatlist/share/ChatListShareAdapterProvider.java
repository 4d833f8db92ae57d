package io.summa.coligo.softphone.adapter.chatlist.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.grid.chatroom.client.ChatRoomListFiltered;
import io.summa.coligo.grid.database.PersistableModel;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.ChatActivity;
import io.summa.coligo.softphone.activity.ShareViaChatActivity;
import io.summa.coligo.softphone.adapter.ISimpleAdapterProvider;
import io.summa.coligo.softphone.helper.CommonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Supplies the chats that shared text can be sent to, and handles the pick. Picking a chat opens
 * it with the shared text in the compose field, and closes the share screen. setAdapter must run
 * before setData or search, since both notify the adapter.
 */
public class ChatListShareAdapterProvider implements ISimpleAdapterProvider<ChatRoom> {

    public static final String TAG = ChatListShareAdapterProvider.class.getSimpleName();

    private final ShareViaChatActivity mActivity;
    private ChatListShareAdapter mAdapter;
    private List<ChatRoom> mData = new ArrayList<>();
    /**
     * Starts empty, so search has a list to query before setData is called.
     */
    private ChatRoomListFiltered chatRoomListFiltered = new ChatRoomListFiltered();
    private String sharingData;

    public ChatListShareAdapterProvider(ShareViaChatActivity activity) {
        mActivity = activity;
    }

    public void setAdapter(ChatListShareAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Keeps the list as the source for later searches and shows all of its chats.
     */
    public void setData(ChatRoomListFiltered chatRoomListFiltered) {
        if (chatRoomListFiltered == null) {
            return;
        }
        this.chatRoomListFiltered = chatRoomListFiltered;
        setData(chatRoomListFiltered.getChatRooms());
    }

    private void setData(Collection<ChatRoom> chatRooms) {
        mData = new ArrayList<>(chatRooms);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An empty query shows every chat again.
     */
    public void search(String query) {
        if (TextUtils.isEmpty(query)) {
            setData(chatRoomListFiltered.getChatRooms());
        } else {
            setData(chatRoomListFiltered.search(query));
        }
    }

    /**
     * The text another app shared. Without it a pick just opens the chat.
     */
    public void setSharingData(String sharingData) {
        this.sharingData = sharingData;
    }

    public String getSharingData() {
        return sharingData;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public ChatRoom getItem(int position) {
        return mData.get(position);
    }

    @Override
    public void itemsUpdated(Collection<? extends PersistableModel> items) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void resetSelected() {
    }

    public String getTitle(ChatRoom chatRoom) {
        return chatRoom.getResolvedChatName();
    }

    public String getAvatar(ChatRoom chatRoom) {
        return chatRoom.getAvatarLink();
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * Opens the picked chat with the shared text and closes the share screen, so back leads to
     * where the share started.
     */
    void itemClicked(int position) {
        if (position < 0 || position >= getItemCount()) {
            Log.e(TAG, "itemClicked: no position");
            return;
        }
        final ChatRoom chatRoom = getItem(position);
        if (chatRoom == null || TextUtils.isEmpty(chatRoom.getChatId())) {
            CommonHelper.getInstance().showToast(mActivity, R.string.error_occurred_message);
            return;
        }
        Log.d(TAG, "itemClicked() chat = [" + chatRoom.getChatId() + "]");

        Intent intent = new Intent(mActivity, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(ChatActivity.CHAT_ID, chatRoom.getChatId());
        if (!TextUtils.isEmpty(sharingData)) {
            bundle.putString(ChatActivity.SHARED_TEXT, sharingData);
        }
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
