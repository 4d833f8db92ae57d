/*
 * Binds the chats held by ChatListShareAdapterProvider into rows for choosing where shared text
 * goes. The provider owns the list, the count and the search, and this adapter only reads from it
 * and passes taps back. Each bind fills the name, a last-message preview, the time, presence and a
 * circular avatar, and a tap sends the row's current position to the provider, which opens that
 * chat.
 */
package io.summa.coligo.softphone.adapter.chatlist.share;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chatlist.ChatListItemViewHolder;
import io.summa.coligo.softphone.adapter.chatlist.ChatUtils;
import io.summa.coligo.softphone.helper.MeetingsHelper;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.TimeUtils;

/**
 * Chat rows for picking where shared text goes. Rows use the collapsed chat list layout and have
 * no actions besides the pick, which the provider handles.
 */
public class ChatListShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String tag = getClass().getSimpleName();
    private final ChatListShareAdapterProvider mProvider;
    private final Drawable placeholderGroupChatAvatar;

    public ChatListShareAdapter(ChatListShareAdapterProvider provider) {
        mProvider = provider;
        // The provider's setData and search call notifyDataSetChanged on this adapter, so it is
        // registered here before either can run.
        mProvider.setAdapter(this);
        // Loaded once and shared by every group chat row.
        placeholderGroupChatAvatar = mProvider.getContext().getDrawable(R.drawable.group_chat_icon_placeholder);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatlist_item_holder, parent, false);
        return new ChatListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final ChatListItemViewHolder holder = (ChatListItemViewHolder) viewHolder;
        final ChatRoom chatRoom = mProvider.getItem(position);
        final String title = mProvider.getTitle(chatRoom);

        holder.mTvChatName.setText(title);
        holder.mTvLastMessage.setText(getLastMessagePreview(chatRoom));

        holder.mItemViewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position is read at tap time because the list may have been
                // searched or reloaded since binding; a row no longer in the adapter reports a
                // negative position, which itemClicked rejects.
                mProvider.itemClicked(holder.getAdapterPosition());
            }
        });

        // The stored link is turned into a download link when the avatar service is available;
        // otherwise the stored link is loaded unchanged. An empty link is passed to Glide as it
        // is.
        String avatarUrl = mProvider.getAvatar(chatRoom);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
            if (avatar != null) {
                avatarUrl = avatar.getAvatarDownloadLink(avatarUrl);
            } else {
                Log.w(tag, "We can't obtain avatar download link.");
            }
        }

        // Only direct chats with a known type show a presence dot; other rows set it transparent,
        // so a recycled holder does not keep the dot of the chat it showed before.
        if (chatRoom.getChatType() != null && chatRoom.isDirectChat()) {
            holder.mIvAvatar.setPresence(ChatUtils.getChatPresence(chatRoom));
        } else {
            holder.mIvAvatar.setTransparentPresence();
        }

        Glide.with(mProvider.getContext())
                .load(avatarUrl)
                .placeholder(chatRoom.isDirectChat()
                        ? CustomInitialsDrawable.builder(mProvider.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(title)
                        : placeholderGroupChatAvatar)
                .transform(new CircleTransform(mProvider.getContext()))
                .into(holder.mIvAvatar);

        // The time is cleared rather than left alone, because a recycled holder would otherwise
        // keep the previous chat's time.
        if (!TextUtils.isEmpty(chatRoom.getLastMessageCreatedAt())) {
            holder.mLastMessageTime.setText(TimeUtils.getTimeOrDate(chatRoom.getLastMessageCreatedAt()));
        } else {
            holder.mLastMessageTime.setText("");
        }
        // Unread counts belong to the chat list. Here only the time is shown.
        holder.mLastMessageTime.setVisibility(View.VISIBLE);
        holder.mTvUnread.setVisibility(View.GONE);
    }

    /**
     * Same labels as the chat list: media types get their name, meeting invites a generic label.
     */
    private String getLastMessagePreview(ChatRoom chatRoom) {
        // A deleted last message gets its own label whatever its type.
        if (chatRoom.isLastMessageDeleted()) {
            return mProvider.getContext().getString(R.string.chat_last_message_deleted);
        }
        String type = chatRoom.getLastMessageType();
        if (type == null) {
            return "";
        }
        switch (type) {
            case "text":
                // A text message that is a meeting invite shows a generic meeting label in place
                // of its text.
                return MeetingsHelper.isMeetingInvite(chatRoom.getLastMessageText())
                        ? mProvider.getContext().getString(R.string.meeting_message)
                        : chatRoom.getLastMessageText();
            case "image":
                return mProvider.getContext().getString(R.string.image_message);
            case "file":
                return mProvider.getContext().getString(R.string.file_message);
            case "audio":
                return mProvider.getContext().getString(R.string.audio_message);
            case "location":
                return mProvider.getContext().getString(R.string.location_message);
            case "video":
                return mProvider.getContext().getString(R.string.video_message);
            // Unknown types show no preview.
            default:
                return "";
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.getItemCount();
    }

    public void search(String query) {
        // The provider replaces its list with the results and refreshes the rows; an empty query
        // shows all chats again.
        mProvider.search(query);
    }
}
