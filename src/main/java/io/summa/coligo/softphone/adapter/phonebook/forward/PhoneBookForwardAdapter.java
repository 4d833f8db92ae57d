/*
 * RecyclerView adapter for the call-forward contact list that holds no data of its own: the item
 * count, binding and search all go to the provider. On construction it registers itself with the
 * provider so the provider can send change notifications back through it.
 */
package io.summa.coligo.softphone.adapter.phonebook.forward;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.viewholder.PhoneBookForwardViewHolder;

public class PhoneBookForwardAdapter extends RecyclerView.Adapter<PhoneBookForwardViewHolder> {

    private PhoneBookForwardAdapterProvider mProvider;

    public PhoneBookForwardAdapter(PhoneBookForwardAdapterProvider provider) {
        mProvider = provider;
        // This must happen before the provider's setData or updateItem runs, because both notify
        // through this adapter.
        mProvider.setAdapter(this);
    }

    @Override
    public PhoneBookForwardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_roster_user_forward, parent, false);
        return new PhoneBookForwardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PhoneBookForwardViewHolder holder, int position) {
        holder.bind(mProvider, position);
    }

    @Override
    public int getItemCount() {
        return mProvider.getItemCount();
    }

    public void search(String query) {
        mProvider.search(query);
    }
}
