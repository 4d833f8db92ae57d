/*
 * Holds the header of one category section, its container and its title, found once in the
 * constructor. Callers fill the title through the getter; the setters only replace the stored
 * references.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {

    private ConstraintLayout categoryViewHolder;
    private TextView categoryTitle;

    public CategoryViewHolder(View view) {
        super(view);

        // The container id is userProjectCategoryHolder, unlike the userProfileCategoryItemHolder
        // id the item holders use, so this holder needs a layout that has it together with
        // userCategoryTitle.
        this.categoryViewHolder = (ConstraintLayout) view.findViewById(R.id.userProjectCategoryHolder);
        this.categoryTitle      = (TextView) view.findViewById(R.id.userCategoryTitle);
    }

    public ConstraintLayout getCategoryViewHolder() {
        return categoryViewHolder;
    }

    public void setCategoryViewHolder(ConstraintLayout categoryViewHolder) {
        this.categoryViewHolder = categoryViewHolder;
    }

    public TextView getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(TextView categoryTitle) {
        this.categoryTitle = categoryTitle;
    }
}
