/*
 * Common RecyclerView holder for chat rows; each subclass fills its views in bind from the
 * provider's item at the given position.
 */
package io.summa.coligo.softphone.adapter.chat.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.adapter.chat.ChatAdapterProvider;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(ChatAdapterProvider provider, int position);
}
