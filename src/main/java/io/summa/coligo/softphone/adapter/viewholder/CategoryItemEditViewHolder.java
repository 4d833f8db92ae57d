/*
 * Holds the views of one editable category row: a title, its data text and a remove button, all
 * found once in the constructor. Callers read them through the getters; each setter swaps the
 * stored reference without changing the layout, so a replaced view is only reached through this
 * holder afterward.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;

public class CategoryItemEditViewHolder extends RecyclerView.ViewHolder {

    private ConstraintLayout categoryItemHolder;
    private TextView categoryItemTitle;
    private TextView categoryItemData;
    private ImageButton categoryRemove;

    public CategoryItemEditViewHolder(View view) {
        super(view);

        this.categoryItemHolder = (ConstraintLayout) view.findViewById(R.id.userProfileCategoryItemHolder);
        // The remove button lives in the same row as the title and data, so an adapter can attach
        // its listener here next to the text it binds.
        this.categoryRemove = (ImageButton) view.findViewById(R.id.ibRemove);
        // Title and data use the tvCategoryItem ids, the same ones CategoryItemExtensionViewHolder
        // reads, not the userProfileCategoryItem ids that CategoryItemViewHolder reads.
        this.categoryItemTitle = (TextView) view.findViewById(R.id.tvCategoryItemName);
        this.categoryItemData  = (TextView) view.findViewById(R.id.tvCategoryItemData);
    }

    public ImageButton getCategoryRemove() {
        return categoryRemove;
    }

    public void setCategoryRemove(ImageButton categoryRemove) {
        this.categoryRemove = categoryRemove;
    }

    public TextView getCategoryItemTitle() {
        return categoryItemTitle;
    }

    public void setCategoryItemTitle(TextView categoryItemTitle) {
        this.categoryItemTitle = categoryItemTitle;
    }

    public TextView getCategoryItemData() {
        return categoryItemData;
    }

    public void setCategoryItemData(TextView categoryItemData) {
        this.categoryItemData = categoryItemData;
    }
}
