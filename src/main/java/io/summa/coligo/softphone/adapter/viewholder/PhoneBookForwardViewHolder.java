/*
 * Shows one phonebook contact in a call-forward list and wires a tap on the row back to the
 * adapter provider. The constructor finds the row views once; bind, called per position, takes the
 * contact from the provider, sets the name, turns the avatar field into a download link when it
 * can, and has Glide load it into the avatar view with an initials placeholder.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.phonebook.forward.PhoneBookForwardAdapterProvider;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.widget.PresenceImageView;

public class PhoneBookForwardViewHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "PhoneBookForwardViewHolder";

    public ConstraintLayout mClMain;

    public TextView mTvDisplayName;

    public TextView mTvNumber;

    public PresenceImageView mIvAvatar;

    public PhoneBookForwardViewHolder(View itemView) {
        super(itemView);

        mClMain = (ConstraintLayout) itemView.findViewById(R.id.cl_item_forward_user);
        mIvAvatar = (PresenceImageView) itemView.findViewById(R.id.iv_roster_user_forward_avatar);
        mTvDisplayName = (TextView) itemView.findViewById(R.id.tv_roster_user_forward_username);
        mTvNumber = (TextView) itemView.findViewById(R.id.tv_roster_user_forward_number);

    }

    /**
     * Every bind sets a new click listener and a new image request, replacing what a recycled
     * holder had from its previous position.
     */
    public void bind(PhoneBookForwardAdapterProvider adapterProvider,
                     int position) {
        PhonebookContact loadedContact = adapterProvider.getItem(position);
        // The lambda captures this contact, so a tap forwards to, or asks for a number of, the
        // contact bound last, not whatever the provider holds at that position later.
        mClMain.setOnClickListener(v -> adapterProvider.forwardCallOrShowDialogToChooseNumber(loadedContact));

        String displayName = loadedContact.getDisplayName();
        mTvDisplayName.setText(displayName);

        // The avatar field holds a raw value that needs AvatarProvider to become a loadable link.
        String avatarUrl = loadedContact.getFieldValue(PhonebookContact.AVATAR);

        // Only a non-empty value is converted; a null or empty value goes to Glide unchanged, and
        // the placeholder stays in view unless a load succeeds.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Avatar provider = AvatarProvider.INSTANCE.getAvatar();
            if (provider != null) {
                avatarUrl = provider.getAvatarDownloadLink(avatarUrl);
            } else {
                // Without an Avatar from AvatarProvider the raw field value is kept and passed to
                // Glide as the load source.
                Log.w(TAG, "We can't obtain avatar download link.");
            }
        }
        // Called on every bind before the image load, so whatever presence this recycled view
        // showed before is replaced by the transparent setting.
        mIvAvatar.setTransparentPresence();

        // The placeholder is built from the same display name shown in the text view, configured
        // with isFullName on a slate_grey background; the loaded image is passed through
        // CircleTransform before it reaches the avatar view.
        Glide.with(mIvAvatar.getContext())
                .load(avatarUrl)
                .placeholder(CustomInitialsDrawable.builder(mIvAvatar.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(displayName))
                .transform(new CircleTransform(mIvAvatar.getContext()))
                .into(mIvAvatar);

    }

}
