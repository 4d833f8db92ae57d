package io.summa.coligo.softphone.adapter.chatlist.search;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.chatroom.ChatRoom;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.chatlist.ChatListActions;
import io.summa.coligo.softphone.adapter.chatlist.ChatListItemViewHolder;
import io.summa.coligo.softphone.adapter.chatlist.ChatUtils;
import io.summa.coligo.softphone.helper.MeetingsHelper;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.KeyboardUtils;
import io.summa.coligo.softphone.utils.TimeUtils;

/**
 * Flat list of search results. Items, selection and actions all come from the provider, and the
 * one selected room renders with the expanded layout.
 */
public class ChatListSearchAdapter
        extends RecyclerView.Adapter<ChatListItemViewHolder> {

    private static final int CHILD_ITEM_VIEW_TYPE_NORMAL = 1;
    private static final int CHILD_ITEM_VIEW_TYPE_EXPANDED = 2;
    private final String tag;

    private RecyclerView mRecyclerView;
    private ChatListSearchAdapterProvider mProvider;
    private Drawable placeholderGroupChatAvatar;

    public ChatListSearchAdapter(ChatListSearchAdapterProvider provider) {
        mProvider = provider;
        // The provider gets this adapter as soon as it is constructed, so the provider must not be
        // null.
        mProvider.setAdapter(this);
        tag = getClass().getSimpleName();
        placeholderGroupChatAvatar = mProvider.getContext().getDrawable(R.drawable.group_chat_icon_placeholder);
    }

    @Override public ChatListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case CHILD_ITEM_VIEW_TYPE_NORMAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatlist_item_holder, parent, false);
                break;
            case CHILD_ITEM_VIEW_TYPE_EXPANDED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatlist_item_holder_expanded, parent, false);
                break;
            default:
                // Only the two values returned by getItemViewType are valid here.
                throw new IllegalStateException("Did not provide proper view type implementation.");
        }
        return new ChatListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatListItemViewHolder holder, int position) {
        // The holder's own view type decides which listeners are attached, because it was inflated
        // for that type.
        int viewType = holder.getItemViewType();
        ChatRoom chatRoom = mProvider.getItem(position);

        String title = mProvider.getTitle(chatRoom);
        holder.mTvChatName.setText(title);

        String lastMessageType = chatRoom.getLastMessageType();

        final String lastMessageText;

        final String sender = mProvider.resolveSender(chatRoom);

        // A deleted last message shows the deleted label whatever its type.
        if (chatRoom.isLastMessageDeleted()) {
            lastMessageText = mProvider.getContext().getString(R.string.chat_last_message_deleted);
        } else if (lastMessageType != null) {
            switch (lastMessageType) {
                case "audio":
                    lastMessageText = mProvider.getContext().getString(R.string.audio_message);
                    break;
                case "image":
                    lastMessageText = mProvider.getContext().getString(R.string.image_message);
                    break;
                case "video":
                    lastMessageText = mProvider.getContext().getString(R.string.video_message);
                    break;
                case "file":
                    lastMessageText = mProvider.getContext().getString(R.string.file_message);
                    break;
                case "location":
                    lastMessageText = mProvider.getContext().getString(R.string.location_message);
                    break;
                case "text":
                    // Text that is a meeting invite shows the meeting label instead of the raw
                    // invite text.
                    if (MeetingsHelper.isMeetingInvite(chatRoom.getLastMessageText())) {
                        lastMessageText = mProvider.getContext().getString(R.string.meeting_message);
                    } else {
                        lastMessageText = chatRoom.getLastMessageText();
                    }
                    break;
                // An unknown or null type gives an empty preview, but a sender prefix is still
                // added.
                default:
                    lastMessageText = "";
                    break;
            }
        } else {
            lastMessageText = "";
        }

        // With sender "X" and text "hi" the preview reads "X: hi".
        holder.mTvLastMessage.setText((sender != null) ? sender + ": " + lastMessageText : lastMessageText);

        holder.mItemViewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selected row collapses it and hides the keyboard. Tapping any other
                // row runs the default action.
                if (mProvider.isSelected(chatRoom)) {
                    KeyboardUtils.closeSoftInput(v, holder.mItemViewHolder.getContext());
                    mProvider.collapseItem(v);
                } else {
                    mProvider.clickAction(ChatListActions.DEFAULT, v);
                }
            }
        });

        holder.mItemViewHolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                KeyboardUtils.closeSoftInput(v, holder.mItemViewHolder.getContext());
                // Long press toggles expansion. Returning true consumes the press, so the click
                // listener does not also run.
                if (mProvider.isSelected(chatRoom)) {
                    mProvider.collapseItem(v);
                } else {
                    mProvider.expandItem(v);
                    // Scroll so the expanded last item is fully visible
                    if (position == mProvider.getItemCount() - 1) {
                        mRecyclerView.smoothScrollBy(0, 120);
                    }
                }
                return true;
            }
        });

        String avatarPath = mProvider.getAvatar(chatRoom);
        // Only a non-empty path is turned into a download link. If no Avatar instance is
        // available, the raw path is loaded.
        if (!TextUtils.isEmpty(avatarPath)) {
            final Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
            if (avatar != null) {
                avatarPath = avatar.getAvatarDownloadLink(avatarPath);
            } else {
                Log.w(tag, "We can't obtain avatar download link.");
            }
        }

        // getPresence
        if (chatRoom.getChatType() != null && chatRoom.isDirectChat()) {
            holder.mIvAvatar.setPresence(ChatUtils.getChatPresence(chatRoom));
        } else {
            holder.mIvAvatar.setTransparentPresence();
        }

        // While loading, the placeholder is the title's initials for direct chats and the shared
        // group icon otherwise.
        Glide.with(mProvider.getContext())
                .load(avatarPath)
                .placeholder(chatRoom.isDirectChat() ? CustomInitialsDrawable.builder(mProvider.getContext()).startConfig()
                        .isFullName().backgroundColorRes(R.color.slate_grey).endConfig().buildRound(title) :
                    placeholderGroupChatAvatar)
                .transform(new CircleTransform(mProvider.getContext()))
                .into(holder.mIvAvatar);

        holder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProvider.clickAction(ChatListActions.PROFILE, v);
            }
        });

        // Action buttons exist only on the expanded item
        switch (viewType) {
            case CHILD_ITEM_VIEW_TYPE_NORMAL:
                break;
            // Listeners are reattached on every bind because holders are recycled between rooms.
            case CHILD_ITEM_VIEW_TYPE_EXPANDED:

                holder.mIvMute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProvider.clickAction(ChatListActions.MUTE, v);
                    }
                });

                holder.mIvCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProvider.clickAction(ChatListActions.CALL, v);
                    }
                });

                holder.mIvLeave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProvider.clickAction(ChatListActions.LEAVE, v);
                    }
                });

                holder.mIvInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProvider.clickAction(ChatListActions.INFO, v);
                    }
                });

                holder.mIvInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mProvider.clickAction(ChatListActions.MEETING_INVITE, v);
                    }
                });

                break;
        }

        // Counts above 9 collapse to a badge, so 12 shows "9+" and 7 shows "7".
        if (chatRoom.getUnreadMessageCount() > 9) {
            holder.mTvUnread.setText("9+");
        } else {
            holder.mTvUnread.setText(String.valueOf(chatRoom.getUnreadMessageCount()));
        }

        if (!TextUtils.isEmpty(chatRoom.getLastMessageCreatedAt())) {
            holder.mLastMessageTime.setText(TimeUtils.getTimeOrDate(chatRoom.getLastMessageCreatedAt()));
        } else {
            // Clearing the time keeps a recycled holder from showing another room's time.
            holder.mLastMessageTime.setText("");
        }

        // The time shows only when the unread count is 0, and the badge only when it is positive.
        // A negative count therefore hides both.
        holder.mLastMessageTime.setVisibility(chatRoom.getUnreadMessageCount() == 0 ? View.VISIBLE : View.GONE);
        holder.mTvUnread.setVisibility(chatRoom.getUnreadMessageCount() <= 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mProvider.getItemCount();
    }

    /**
     * The layout follows selection, so a row changes between collapsed and expanded only when it
     * is rebound after the selection changes.
     */
    @Override
    public int getItemViewType(int position) {
        ChatRoom chatRoom = mProvider.getItem(position);
        if (mProvider.isSelected(chatRoom)) {
            return CHILD_ITEM_VIEW_TYPE_EXPANDED;
        }
        return CHILD_ITEM_VIEW_TYPE_NORMAL;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // This reference is kept for the scroll on long press. It is null while the adapter is
        // detached.
        this.mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mProvider != null) {
            // Clearing the selection makes a reattached list start with every row collapsed.
            mProvider.resetSelected();
        }
        this.mRecyclerView = null;
    }

    public void search(String query) {
        mProvider.search(query);
    }
}
