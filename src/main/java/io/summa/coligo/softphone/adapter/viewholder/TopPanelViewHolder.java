/*
 * Holds the read-only top panel of a user profile: container, avatar, favourite icon, name,
 * company and position, found once in the constructor. Besides plain getter and setter pairs, two
 * helpers set visibility on the position and company views. Those helpers act on whatever view the
 * field holds now, so a view swapped in through a setter is the one they change.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;

public class TopPanelViewHolder extends RecyclerView.ViewHolder {

    private ConstraintLayout topViewHolder;
    private ImageView userAvatar;
    private ImageView userFavourite;
    private TextView userName;
    private TextView userPosition;
    private TextView userCompany;

    public TopPanelViewHolder(View view) {
        super(view);

        this.topViewHolder = (ConstraintLayout) view.findViewById(R.id.topPanelHolder);
        this.userAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        // The favourite icon comes from ivFavorites; the layout must hold an ImageView under that
        // id or the cast fails at construction.
        this.userFavourite = (ImageView) view.findViewById(R.id.ivFavorites);
        this.userName = (TextView) view.findViewById(R.id.tvUserName);
        this.userCompany = (TextView) view.findViewById(R.id.tvUserCompany);
        this.userPosition = (TextView) view.findViewById(R.id.tvUserPosition);
    }

    /**
     * Returns the whole panel container, a single target for panel-wide changes such as a
     * background or click listener.
     */
    public ConstraintLayout getTopViewHolder() {
        return topViewHolder;
    }

    public void setTopViewHolder(ConstraintLayout topViewHolder) {
        this.topViewHolder = topViewHolder;
    }

    public ImageView getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(ImageView userAvatar) {
        this.userAvatar = userAvatar;
    }

    public TextView getUserName() {
        return userName;
    }

    public void setUserName(TextView userName) {
        this.userName = userName;
    }

    public TextView getUserPosition() {
        return userPosition;
    }

    public void setUserPosition(TextView userPosition) {
        this.userPosition = userPosition;
    }

    /**
     * Takes a View visibility constant such as View.GONE; if the layout lacked tvUserPosition the
     * field is null and this call throws NullPointerException.
     */
    public void setUserPositionVisibility(int visibility) {
        this.userPosition.setVisibility(visibility);
    }

    public TextView getUserCompany() {
        return userCompany;
    }

    public void setUserCompany(TextView userCompany) {
        this.userCompany = userCompany;
    }

    /**
     * Works like setUserPositionVisibility but on the company view, so each of the two lines can
     * be hidden on its own.
     */
    public void setUserCompanyVisibility(int visibility) {
        this.userCompany.setVisibility(visibility);
    }

    public ImageView getUserFavourite() {
        return userFavourite;
    }

    public void setUserFavourite(ImageView userFavourite) {
        this.userFavourite = userFavourite;
    }
}
