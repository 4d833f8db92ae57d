/*
 * Holds the container, title and data views of one category item row, found once in the
 * constructor and exposed through getter and setter pairs. The accessors are plain and non-final,
 * which lets subclasses such as CategoryItemExtensionViewHolder redirect them to views found under
 * other ids.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;

public class CategoryItemViewHolder extends RecyclerView.ViewHolder {

    private ConstraintLayout categoryItemHolder;
    private TextView categoryItemTitle;
    private TextView categoryItemData;

    public CategoryItemViewHolder(View view) {
        super(view);

        this.categoryItemHolder = (ConstraintLayout) view.findViewById(R.id.userProfileCategoryItemHolder);
        // Title and data come from the userProfileCategoryItem ids; a layout that only has the
        // tvCategoryItem ids leaves both null here.
        this.categoryItemTitle = (TextView) view.findViewById(R.id.userProfileCategoryItemTitle);
        this.categoryItemData  = (TextView) view.findViewById(R.id.userProfileCategoryItemData);
    }

    /**
     * The container is the only view here that the extension subclass does not override, so it
     * always comes from the userProfileCategoryItemHolder lookup.
     */
    public ConstraintLayout getCategoryItemHolder() {
        return categoryItemHolder;
    }

    public void setCategoryItemHolder(ConstraintLayout categoryItemHolder) {
        this.categoryItemHolder = categoryItemHolder;
    }

    /**
     * Through a CategoryItemViewHolder reference, the view returned here depends on the runtime
     * class, since the extension subclass overrides this and its setter.
     */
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
