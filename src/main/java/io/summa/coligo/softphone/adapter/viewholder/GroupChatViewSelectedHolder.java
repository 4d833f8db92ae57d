/*
 * Holds the views of one chosen member in a group chat selection strip: avatar, a remove button
 * and a new-member icon. All three are public fields looked up once; the class extends the
 * advrecyclerview expandable holder.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class GroupChatViewSelectedHolder extends AbstractExpandableItemViewHolder {

    public PresenceImageView mIvAvatar;

    public ImageView mIvRemoveButton;

    public ImageView mIvNewMember;

    public GroupChatViewSelectedHolder(View itemView) {
        super(itemView);

        mIvAvatar = (PresenceImageView) itemView.findViewById(R.id.ivAvatar);
        mIvRemoveButton = (ImageView) itemView.findViewById(R.id.ivRemoveItem);
        // Remove and new-member icons are two separate views under distinct ids, so an adapter can
        // show whichever one fits the entry it binds.
        mIvNewMember = (ImageView) itemView.findViewById(R.id.ivNewMemberItem);
    }
}
