package io.summa.coligo.softphone.adapter.chatlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

/**
 * Serves both the collapsed and the expanded row layouts. findViewById returns null for any id the
 * inflated layout lacks, so a field here may be null in one layout.
 */
public class ChatListItemViewHolder extends AbstractExpandableItemViewHolder {

    public TextView mTvChatName;
    public TextView mTvLastMessage;
    public PresenceImageView mIvAvatar;

    /**
     * The adapter wires these action buttons only for the expanded view type.
     */
    public ImageView mIvCall;
    public ImageView mIvLeave;
    public ImageView mIvMute;
    public ImageView mIvInfo;
    public ImageView mIvInvite;

    public View mItemViewHolder;

    public TextView mLastMessageTime;
    public TextView mTvUnread;

    public ChatListItemViewHolder(View view) {
        super(view);
        mTvChatName = view.findViewById(R.id.tvChatName);
        mTvLastMessage = view.findViewById(R.id.tvLastMessage);
        mIvAvatar = view.findViewById(R.id.ivAvatar);
        mIvCall = view.findViewById(R.id.ivCallImage);
        mIvLeave = view.findViewById(R.id.ivLeaveImage);
        mIvMute = view.findViewById(R.id.ivMuteImage);
        mIvInfo = view.findViewById(R.id.ivInfoImage);
        mIvInvite = view.findViewById(R.id.ivInviteImage);
        mItemViewHolder = view.findViewById(R.id.itemViewHolder);
        mLastMessageTime = view.findViewById(R.id.tvChatListLastMessageTime);
        mTvUnread = view.findViewById(R.id.tvUnread);
    }

}
