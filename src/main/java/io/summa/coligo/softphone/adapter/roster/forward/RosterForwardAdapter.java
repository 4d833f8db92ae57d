/*
 * Binds a RecyclerView of roster users offered for call forwarding, and hands all data work to a
 * RosterForwardAdapterProvider. The constructor registers the adapter with the provider so that
 * the provider can send change notifications. The item count, row contents and searches all come
 * from the provider. Every row is inflated from one layout.
 */
package io.summa.coligo.softphone.adapter.roster.forward;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.R;

public class RosterForwardAdapter extends RecyclerView.Adapter<RosterForwardViewHolder> {

    public static final String TAG = RosterForwardAdapter.class.getSimpleName();

    private RosterForwardAdapterProvider mProvider;

    public RosterForwardAdapter(RosterForwardAdapterProvider provider) {
        this.mProvider = provider;
        // This must run before any setData call on the provider, because setData notifies through
        // this adapter.
        mProvider.setAdapter(this);
    }

    @NonNull
    @Override
    public RosterForwardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_roster_user_forward, parent, false);
        return new RosterForwardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RosterForwardViewHolder holder, int position) {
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
