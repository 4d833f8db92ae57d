/*
 * Holds the top panel of an editable user profile: avatar, an avatar overlay, name, company and
 * job title, found once in the constructor. Getters hand the views to callers, and setters only
 * replace the stored references. The job title is the one view typed as UserProfileEditText, so
 * its extra methods are reachable without a cast.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.UserProfileEditText;

public class TopPanelEditViewHolder extends RecyclerView.ViewHolder {

    private ConstraintLayout topViewHolder;
    private ImageView userAvatar;
    private ImageView userAvatarOverlay;
    private TextView userName;
    private UserProfileEditText userPosition;
    private TextView userCompany;

    public TopPanelEditViewHolder(View view) {
        super(view);

        this.topViewHolder = (ConstraintLayout) view.findViewById(R.id.topPanelHolder);
        this.userAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        this.userAvatarOverlay = (ImageView) view.findViewById(R.id.ivAvatarOverlay);
        // Name and company are read from et ids but typed as TextView, so callers get only
        // TextView methods; an EditText under those ids still passes the cast because it extends
        // TextView.
        this.userName = (TextView) view.findViewById(R.id.etFullName);
        this.userCompany = (TextView) view.findViewById(R.id.etCompany);
        // The etJobTitle view must be a UserProfileEditText; any other class there throws
        // ClassCastException when the holder is created.
        this.userPosition = (UserProfileEditText) view.findViewById(R.id.etJobTitle);
    }


    public ImageView getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(ImageView userAvatar) {
        this.userAvatar = userAvatar;
    }

    /**
     * The overlay is a separate view from the avatar, so the two can be shown, hidden or changed
     * independently.
     */
    public ImageView getUserAvatarOverlay() {
        return userAvatarOverlay;
    }

    public void setUserAvatarOverlay(ImageView userAvatarOverlay) {
        this.userAvatarOverlay = userAvatarOverlay;
    }

    public TextView getUserName() {
        return userName;
    }

    public void setUserName(TextView userName) {
        this.userName = userName;
    }

    public UserProfileEditText getUserPosition() {
        return userPosition;
    }

    public void setUserPosition(UserProfileEditText userPosition) {
        this.userPosition = userPosition;
    }

    public TextView getUserCompany() {
        return userCompany;
    }

    public void setUserCompany(TextView userCompany) {
        this.userCompany = userCompany;
    }
}
