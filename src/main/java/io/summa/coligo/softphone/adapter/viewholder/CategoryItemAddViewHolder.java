/*
 * Holds the button and label of an "add" row in a category list, found once in the constructor and
 * then handed out through getters. The setters only change which view the getters return; they
 * never touch the inflated layout.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;

public class CategoryItemAddViewHolder extends RecyclerView.ViewHolder {
    private ImageButton tvAddCategory;
    private TextView tvAddCategoryText;

    public CategoryItemAddViewHolder(View view) {
        super(view);

        // The button and its label are read from tvAddButton and tvAddCategoryItemName, so the
        // layout given to this holder must contain both ids.
        this.tvAddCategory = (ImageButton) view.findViewById(R.id.tvAddButton);
        this.tvAddCategoryText = (TextView) view.findViewById(R.id.tvAddCategoryItemName);
    }

    public ImageButton getTvAddCategory() {
        return tvAddCategory;
    }

    public void setTvAddCategory(ImageButton tvAddCategory) {
        this.tvAddCategory = tvAddCategory;
    }

    public TextView getTvAddCategoryText() {
        return tvAddCategoryText;
    }

    public void setTvAddCategoryText(TextView tvAddCategoryText) {
        this.tvAddCategoryText = tvAddCategoryText;
    }
}
