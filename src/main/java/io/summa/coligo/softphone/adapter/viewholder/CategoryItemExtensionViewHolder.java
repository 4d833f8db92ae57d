/*
 * Reuses CategoryItemViewHolder for a row whose title and data sit under the tvCategoryItem ids
 * instead of the parent's ids. It looks up its own copies of the views and overrides the title and
 * data accessors, so a caller holding it as the parent type still gets these views.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.summa.coligo.softphone.R;

public class CategoryItemExtensionViewHolder extends CategoryItemViewHolder {

    private ConstraintLayout categoryItemHolder;
    private TextView categoryItemTitle;
    private TextView categoryItemData;

    public CategoryItemExtensionViewHolder(View view) {
        // The parent constructor runs first and fills its private fields from the
        // userProfileCategoryItem ids; those lookups return null if the layout lacks those ids,
        // and the overrides below keep them out of reach.
        super(view);

        this.categoryItemHolder = (ConstraintLayout) view.findViewById(R.id.userProfileCategoryItemHolder);
        this.categoryItemTitle = (TextView) view.findViewById(R.id.tvCategoryItemName);
        this.categoryItemData  = (TextView) view.findViewById(R.id.tvCategoryItemData);
    }


    /**
     * Getter and setter are overridden together so a view set through this holder is the same one
     * its getter returns.
     */
    @Override
    public TextView getCategoryItemTitle() {
        return categoryItemTitle;
    }


    @Override
    public void setCategoryItemTitle(TextView categoryItemTitle) {
        this.categoryItemTitle = categoryItemTitle;
    }

    @Override
    public TextView getCategoryItemData() {
        return categoryItemData;
    }


    @Override
    public void setCategoryItemData(TextView categoryItemData) {
        this.categoryItemData = categoryItemData;
    }
}
