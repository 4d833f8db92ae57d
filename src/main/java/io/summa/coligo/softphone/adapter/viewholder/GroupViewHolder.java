/*
 * Holds a collapsible group header, its title and expand icon, and stores the expand state flags
 * that the advrecyclerview expandable machinery passes in. The library sets the flags through
 * setExpandStateFlags and reads them back through getExpandStateFlags, so an adapter can check
 * them while binding, for example to turn the expand icon.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.summa.coligo.softphone.R;

public class GroupViewHolder extends AbstractExpandableItemViewHolder implements ExpandableItemViewHolder {

    /**
     * This field is used by the library for internal purposes.
     */
    private int mExpandStateFlags;

    public TextView mTvHeaderTitle;

    public ImageView mIvExpand;

    public GroupViewHolder(View itemView) {
        super(itemView);

        mTvHeaderTitle = (TextView) itemView.findViewById(R.id.tvGroupName);
        mIvExpand = (ImageView) itemView.findViewById(R.id.ivExpand);


    }

    /**
     * These two overrides replace the inherited accessors, so the flags live only in this class's
     * own field and start at 0 until the library sets them.
     */
    @Override
    public void setExpandStateFlags(int flags) {
        mExpandStateFlags = flags;
    }

    @Override
    public int getExpandStateFlags() {
        return mExpandStateFlags;
    }
}
