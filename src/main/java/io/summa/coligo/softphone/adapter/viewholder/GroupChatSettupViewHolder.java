/*
 * Holds the avatar, name and phone number views of a contact row in group chat setup, found once
 * when the holder is built. It extends the advrecyclerview expandable holder so the library's
 * expandable adapters can use it.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class GroupChatSettupViewHolder extends AbstractExpandableItemViewHolder {

    public TextView mtvName;

    public TextView mtvPhoneNumber;

    public PresenceImageView mIvAvatar;

    public GroupChatSettupViewHolder(View itemView) {
        super(itemView);

        // The ivAvatar view must be a PresenceImageView, or this cast throws when the holder is
        // constructed.
        mIvAvatar = (PresenceImageView) itemView.findViewById(R.id.ivAvatar);
        mtvName = (TextView) itemView.findViewById(R.id.tvUsername);
        mtvPhoneNumber = (TextView) itemView.findViewById(R.id.tvPhoneNumber);


    }
}
