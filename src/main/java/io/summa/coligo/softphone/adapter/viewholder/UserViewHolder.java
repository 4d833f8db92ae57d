/*
 * Holds one user row of an expandable contact list: name, job title, avatar and four actions,
 * favourite, call, info and chat, all found once in the constructor as public fields. It extends
 * the advrecyclerview expandable holder, so the library's expandable adapters can use it for child
 * rows.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class UserViewHolder extends AbstractExpandableItemViewHolder {

    public ConstraintLayout mClMainLayout;

    public TextView mTvUsername;

    public TextView mTvJobTitle;

    public PresenceImageView mIvAvatar;

    public ImageView mIvCall;

    public ImageView mIvInfo;

    public ImageView mIvFavourite;

    public LinearLayout mllFavourite;

    public LinearLayout mllCall;

    public LinearLayout mllInfo;

    public ImageView mIvChat;

    public LinearLayout mllChat;

    public UserViewHolder(View itemView) {
        super(itemView);

        mClMainLayout = (ConstraintLayout) itemView.findViewById(R.id.clMainLayout);
        mTvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        mTvJobTitle = (TextView) itemView.findViewById(R.id.tvJobtitle);
        // Each action has an icon and a LinearLayout around it, so an adapter can put the click
        // listener on the wider layout while changing the icon alone.
        mIvFavourite = (ImageView) itemView.findViewById(R.id.ivFavouriteImage);
        mIvCall = (ImageView) itemView.findViewById(R.id.ivCallImage);
        mIvInfo = (ImageView) itemView.findViewById(R.id.ivInfoImage);
        // The wrapper layouts are read from llFavourite, llCall, llInfo and llChat; a layout
        // missing one leaves that field null.
        mllFavourite = (LinearLayout) itemView.findViewById(R.id.llFavourite);
        mllCall = (LinearLayout) itemView.findViewById(R.id.llCall);
        mllInfo = (LinearLayout) itemView.findViewById(R.id.llInfo);
        mIvAvatar = (PresenceImageView) itemView.findViewById(R.id.ivAvatar);
        mIvChat = (ImageView) itemView.findViewById(R.id.ivChatImage);
        mllChat = (LinearLayout) itemView.findViewById(R.id.llChat);

    }
}
