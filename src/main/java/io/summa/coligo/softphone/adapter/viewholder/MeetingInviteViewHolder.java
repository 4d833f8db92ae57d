/*
 * Holds a single TextView for one meeting invite row, found once in the constructor and returned
 * by its only accessor.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;

public class MeetingInviteViewHolder extends RecyclerView.ViewHolder {
    /**
     * There is no setter, so the view found in the constructor is the only one this holder ever
     * returns.
     */
    private TextView meetingItemHolder;

    public MeetingInviteViewHolder(View view) {
        super(view);

        this.meetingItemHolder = (TextView) view.findViewById(R.id.userProfileMeetingItemHolder);
    }

    public TextView getMeetingItemHolder() {
        return meetingItemHolder;
    }
}
