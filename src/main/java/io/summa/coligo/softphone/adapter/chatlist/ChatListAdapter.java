/*
 * Binds chat rooms supplied by ChatListAdapterProvider to RecyclerView rows, choosing a normal or
 * an expanded row layout depending on whether the provider reports the room as selected. The
 * constructor registers the adapter with the provider, so the provider's data changes and expand
 * or collapse calls can trigger notify calls on this adapter. Each bind fills the title, a
 * last-message preview prefixed by the sender, an avatar with presence, and an unread badge or a
 * timestamp. It also attaches click listeners that forward user actions to the provider's
 * clickAction, expandItem or collapseItem. The attached RecyclerView is held only between attach
 * and detach, and detaching clears the provider's selection.
 */
package io.summa.coligo.softphone.adapter.chatlist;

import android.annotation.SuppressLint;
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
import io.summa.coligo.softphone.helper.MeetingsHelper;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.KeyboardUtils;
import io.summa.coligo.softphone.utils.TimeUtils;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListItemViewHolder> {
    /**
     * View type codes returned by getItemViewType. onCreateViewHolder maps 1 to the compact layout
     * and 2 to the layout whose mute, call, leave, info and invite views get listeners in
     * onBindViewHolder; any other value throws.
     */
    private static final int CHILD_ITEM_VIEW_TYPE_NORMAL = 1;
    private static final int CHILD_ITEM_VIEW_TYPE_EXPANDED = 2;

    private ChatListAdapterProvider mProvider;
    /**
     * Set in onAttachedToRecyclerView and cleared on detach; used only to scroll after the last
     * row is expanded.
     */
    private RecyclerView mRecyclerView;
    private final String tag;
    /**
     * Loaded once in the constructor and reused as the placeholder for every chat that is not a
     * direct chat.
     */
    private Drawable placeholderGroupChatAvatar;

    public ChatListAdapter(ChatListAdapterProvider adapterProvider) {
        this.mProvider = adapterProvider;
        // The provider's setData, expandItem and collapse paths call notify methods on this
        // adapter, so it must be registered before they run.
        this.mProvider.setAdapter(this);
        tag = this.getClass().getSimpleName();
        placeholderGroupChatAvatar = mProvider.getContext().getDrawable(R.drawable.group_chat_icon_placeholder);
    }

    @NonNull
    @Override
    public ChatListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v;
        switch (viewType) {
            case CHILD_ITEM_VIEW_TYPE_NORMAL:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatlist_item_holder, parent, false);
                break;
            case CHILD_ITEM_VIEW_TYPE_EXPANDED:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatlist_item_holder_expanded, parent, false);
                break;
            default:
                throw new IllegalStateException("Did not provide proper view type implementation.");
        }
        return new ChatListItemViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ChatListItemViewHolder holder, final int position) {
        // The view type was chosen by getItemViewType from the selection at that moment, so the
        // expanded-only listeners below are attached only to rows inflated with the expanded
        // layout.
        final int viewType = holder.getItemViewType();
        final ChatRoom chatRoom = mProvider.getItem(position);
        String title = mProvider.getTitle(chatRoom);
        holder.mTvChatName.setText(title);
        String content = "";
        String lastMessageType = chatRoom.getLastMessageType();
        String sender = mProvider.resolveSender(chatRoom);
        // A deleted last message takes priority over its type; for example, a deleted image shows
        // the deleted-message text rather than the image label.
        if (chatRoom.isLastMessageDeleted()) {
            content = mProvider.getContext().getString(R.string.chat_last_message_deleted);
        } else if (lastMessageType != null) {
            switch (lastMessageType) {
                case "text":
                    // Text that MeetingsHelper recognises as a meeting invite is replaced by a
                    // generic label instead of the raw message text.
                    if (MeetingsHelper.isMeetingInvite(chatRoom.getLastMessageText())) {
                        content = mProvider.getContext().getString(R.string.meeting_message);
                    } else {
                        content = chatRoom.getLastMessageText();
                    }
                    break;
                case "image":
                    content = mProvider.getContext().getString(R.string.image_message);
                    break;
                case "file":
                    content = mProvider.getContext().getString(R.string.file_message);
                    break;
                case "audio":
                    content = mProvider.getContext().getString(R.string.audio_message);
                    break;
                case "location":
                    content = mProvider.getContext().getString(R.string.location_message);
                    break;
                case "video":
                    content = mProvider.getContext().getString(R.string.video_message);
                    break;
            }
        }
        // resolveSender returns null when the sender is neither the active user nor found in the
        // roster; in that case no prefix is added.
        if (sender != null) {
            content = sender + ": " + content;
        }
        holder.mTvLastMessage.setText(content);
        // Tapping an expanded row hides the keyboard and collapses the row; tapping any other row
        // opens the chat through the DEFAULT action.
        holder.mItemViewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mProvider.isSelected(chatRoom)) {
                    KeyboardUtils.closeSoftInput(v, holder.mItemViewHolder.getContext());
                    mProvider.collapseItem(v);
                } else {
                    mProvider.clickAction(ChatListActions.DEFAULT, v);
                }
            }
        });
        // A long press toggles expansion. The provider finds the row's position from the view,
        // collapses any other expanded row and notifies the change, which rebinds this row with
        // the other view type.
        holder.mItemViewHolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                KeyboardUtils.closeSoftInput(v, holder.mItemViewHolder.getContext());
                if (mProvider.isSelected(chatRoom)) {
                    mProvider.collapseItem(v);
                } else {
                    mProvider.expandItem(v);
                    // position is the value captured when the row was bound; when it is the last
                    // row, the list scrolls 120 pixels down.
                    if (position == mProvider.getItemCount() - 1) {

                        mRecyclerView.smoothScrollBy(0, 120);
                    }

                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });

        // A stored link becomes a download link only when it is non-empty and the avatar service
        // is available; otherwise the raw value is passed to Glide unchanged.
        String avatarUrl = mProvider.getAvatar(chatRoom);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
            if (avatar != null) {
                avatarUrl = avatar.getAvatarDownloadLink(avatarUrl);
            } else {
                Log.w(tag, "We can't obtain avatar download link.");
            }
        }

        // Only direct chats with a known chat type show a presence indicator; group chats and
        // rooms without a type get a transparent one.
        if (chatRoom.getChatType() != null && chatRoom.isDirectChat()) {
            holder.mIvAvatar.setPresence(ChatUtils.getChatPresence(chatRoom));
        } else {
            holder.mIvAvatar.setTransparentPresence();
        }

        // Direct chats fall back to a round initials drawable built from the title on a slate grey
        // background, and group chats use the shared group icon; CircleTransform crops the loaded
        // image.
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

        holder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProvider.clickAction(ChatListActions.PROFILE, v);
            }
        });

        // Action buttons are wired only on expanded rows. Each one forwards to the provider, which
        // finds the chat from the clicked view's adapter position.
        if (viewType == CHILD_ITEM_VIEW_TYPE_EXPANDED) {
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
        }

        // Counts above 9 are capped: 12 shows "9+", while 9 shows "9".
        if (chatRoom.getUnreadMessageCount() > 9) {
            holder.mTvUnread.setText("9+");
        } else {
            holder.mTvUnread.setText(String.valueOf(chatRoom.getUnreadMessageCount()));
        }

        // An empty or missing creation time sets empty text, so a recycled row does not keep a
        // previous room's time.
        if (!TextUtils.isEmpty(chatRoom.getLastMessageCreatedAt())) {
            holder.mLastMessageTime.setText(TimeUtils.getTimeOrDate(chatRoom.getLastMessageCreatedAt()));
        } else {
            holder.mLastMessageTime.setText("");
        }
        // The timestamp and the unread badge exclude each other: zero unread shows the time and
        // any positive count shows the badge. A negative count would hide both.
        holder.mLastMessageTime.setVisibility(chatRoom.getUnreadMessageCount() == 0 ? View.VISIBLE : View.GONE);
        holder.mTvUnread.setVisibility(chatRoom.getUnreadMessageCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mProvider.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Decided per position from the provider's selected chat id, so only rows whose chat id
        // matches it get the expanded type.
        ChatRoom chatRoom = mProvider.getItem(position);
        if (mProvider.isSelected(chatRoom)) {
            return CHILD_ITEM_VIEW_TYPE_EXPANDED;
        } else {
            return CHILD_ITEM_VIEW_TYPE_NORMAL;
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clearing the selection on detach means a re-attached list starts with every row
        // collapsed.
        if (mProvider != null) {
            mProvider.resetSelected();
        }
        mRecyclerView = null;
    }
}
