/*
 * Wraps a row view with no child lookups, so any binding must work on itemView directly.
 */
package io.summa.coligo.softphone.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DefaultItemViewHolder extends RecyclerView.ViewHolder {

    public DefaultItemViewHolder(View itemView) {
        super(itemView);
    }
}
