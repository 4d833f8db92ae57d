/*
 * Fills one call-forward row with a roster user's display name, extracted number, presence and
 * round avatar. A tap on the row goes back to the provider, which forwards the call to that user.
 * A non-empty avatar value becomes a download link when the shared Avatar instance is available,
 * and otherwise it is loaded as stored. Glide shows a round initials drawable as the placeholder.
 */
package io.summa.coligo.softphone.adapter.roster.forward;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.RosterUtils;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class RosterForwardViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = RosterForwardViewHolder.class.getSimpleName();

    public PresenceImageView mIvAvatar;

    public TextView mTvUsername, mTvNumber;

    public ConstraintLayout mClMain;

    public RosterForwardViewHolder(@NonNull View itemView) {
        super(itemView);
        mClMain = itemView.findViewById(R.id.cl_item_forward_user);
        mIvAvatar = itemView.findViewById(R.id.iv_roster_user_forward_avatar);
        mTvUsername = itemView.findViewById(R.id.tv_roster_user_forward_username);
        mTvNumber = itemView.findViewById(R.id.tv_roster_user_forward_number);
    }

    public void bind(RosterForwardAdapterProvider provider, int position) {
        // The listener below captures this user, so a tap forwards the user that was bound at this
        // position. The next bind replaces the listener.
        final RosterUser user = provider.getItem(position);

        mClMain.setOnClickListener(v -> {
            provider.forwardCall(user);
        });

        mTvUsername.setText(user.getFieldValue(RosterUser.DISPLAY_NAME));
        // The shown number is not read directly. RosterUtils derives it from the extension field.
        String number = RosterUtils.extractNumberFromExtension(user.getFieldValue(RosterUser.EXTENSION));
        mTvNumber.setText(number);

        String avatarUri = user.getFieldValue(RosterUser.AVATAR);
        // An empty avatar value skips the link lookup and goes to Glide unchanged.
        if (!TextUtils.isEmpty(avatarUri)) {
            final Avatar avatarInstance = AvatarProvider.INSTANCE.getAvatar();
            if (avatarInstance != null) {
                avatarUri = avatarInstance.getAvatarDownloadLink(avatarUri);
            } else {
                // Without an Avatar instance the raw stored value is loaded, and only a warning is
                // logged.
                Log.w(TAG, "We can't obtain avatar download link.");
            }
        }
        mIvAvatar.setPresence(user.getPresence());
        // The placeholder is a round initials drawable on slate grey, built from the full display
        // name. CircleTransform crops the loaded image to a circle to match it.
        Glide.with(mIvAvatar.getContext())
                .load(avatarUri)
                .placeholder(CustomInitialsDrawable.builder(mIvAvatar.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(user.getFieldValue(RosterUser.DISPLAY_NAME)))
                .transform(new CircleTransform(mIvAvatar.getContext()))
                .into(mIvAvatar);
    }
}
