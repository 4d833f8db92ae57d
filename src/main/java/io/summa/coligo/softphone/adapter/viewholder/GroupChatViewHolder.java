/*
 * Holds a selectable contact row for group chat: name, number, avatar, a selection icon and the
 * row container, all public fields found once in the constructor. The class extends the
 * advrecyclerview expandable holder, so it can serve as a row in that library's expandable lists.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class GroupChatViewHolder extends AbstractExpandableItemViewHolder {

    public TextView mTvUsername;

    public TextView mTvPhoneNumber;

    public PresenceImageView mIvAvatar;

    public ImageView mIvSelected;

    public ConstraintLayout container;

    public GroupChatViewHolder(View itemView) {
        super(itemView);

        mTvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        mTvPhoneNumber = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
        mIvAvatar = (PresenceImageView) itemView.findViewById(R.id.ivAvatar);
        // The selection icon is a separate view from the avatar, so an adapter can show or hide it
        // per bind without reloading the avatar.
        mIvSelected = (ImageView) itemView.findViewById(R.id.ivSelection);

        // The container is the whole row layout, a natural target for a row-wide click listener.
        container = (ConstraintLayout) itemView.findViewById(R.id.container);

    }
}
