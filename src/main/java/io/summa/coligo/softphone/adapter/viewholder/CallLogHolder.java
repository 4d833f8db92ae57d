/*
 * Looks up the views of one call-log row once, when the holder is built, and exposes them as
 * public fields so an adapter can fill them on each bind without searching the view tree again. A
 * layout lacking one of these ids leaves that field null, while a view of another type under an id
 * throws ClassCastException during construction.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class CallLogHolder extends RecyclerView.ViewHolder {


    public ConstraintLayout mClMain;

    public TextView mTvUsername;

    public TextView mTvCallLogNumber;

    public ImageView mIvCallDirectionIcon;

    public TextView mTvCallLogStartTime;

    public PresenceImageView mIvAvatar;

    public CallLogHolder(View itemView) {
        super(itemView);

        mClMain = (ConstraintLayout) itemView.findViewById(R.id.cl_main_layout);
        mTvUsername = (TextView) itemView.findViewById(R.id.tvUsername);
        mTvCallLogNumber = (TextView) itemView.findViewById(R.id.tvNumber);
        mIvCallDirectionIcon = (ImageView) itemView.findViewById(R.id.ivCallDirection);
        mTvCallLogStartTime = (TextView) itemView.findViewById(R.id.tvCallTime);
        // The view under ivAvatar must be a PresenceImageView or a subclass of it, or this cast
        // fails when the holder is created.
        mIvAvatar = (PresenceImageView) itemView.findViewById(R.id.ivAvatar);

    }

}
