/*
 * Renders phonebook search results as a RecyclerView list in which a selected row expands to show
 * favourite, call and profile buttons. Items, selection state and action handling all live in the
 * provider. This adapter asks the provider whether a position is selected to choose the expanded
 * or normal layout, and it passes clicks back to the provider. The attached RecyclerView is kept
 * for scrolling, and detaching resets the provider's selection.
 */
package io.summa.coligo.softphone.adapter.phonebook.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.phonebook.PhonebookActions;
import io.summa.coligo.softphone.adapter.viewholder.UserViewHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.KeyboardUtils;

public class PhonebookSearchAdapter extends RecyclerView.Adapter<UserViewHolder> {

    /**
     * View types returned by getItemViewType; any other value makes onCreateViewHolder throw.
     */
    private static final int CHILD_ITEM_VIEW_TYPE_NORMAL = 1;
    private static final int CHILD_ITEM_VIEW_TYPE_EXPANDED = 2;

    private final Drawable placeholderAvatar;
    private final PhonebookSearchAdapterProvider provider;
    private final String tag;
    /**
     * Set only while attached; the long-press handler scrolls it.
     */
    private RecyclerView recyclerView;

    public PhonebookSearchAdapter(PhonebookSearchAdapterProvider provider) {
        this.provider = provider;
        this.provider.setAdapter(this);
        this.tag = getClass().getSimpleName();

        // Fallback avatar used when the contact's name fails PhonebookUtils.hasName; it is loaded
        // once here rather than on every bind.
        placeholderAvatar = ContextCompat.getDrawable(provider.getContext(), R.drawable.avatar_placeholder);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        switch (viewType) {

            case CHILD_ITEM_VIEW_TYPE_EXPANDED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonebook_user_item_holder_expanded, parent, false);
                break;

            case CHILD_ITEM_VIEW_TYPE_NORMAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonebook_user_item_holder, parent, false);
                break;

            default:
                throw new IllegalStateException("Did not provide proper view type implementation.");
        }

        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {

        // Read from the holder rather than recomputed, so the views bound below match the layout
        // this holder was inflated with.
        int viewType = holder.getItemViewType();

        PhonebookContact item = provider.getItem(position);

        final String name = item.getDisplayName();

        holder.mTvUsername.setText(name);

        holder.mTvJobTitle.setText(item.getData(PhonebookContact.JOB_TITLE));

        // Listeners pass the clicked view, not the position, so the provider works out which row
        // is meant. Expanding the last row scrolls the list by 120 pixels vertically so the
        // revealed buttons can be seen.
        holder.mClMainLayout.setOnLongClickListener(v -> {

            KeyboardUtils.closeSoftInput(v, holder.mClMainLayout.getContext());

            if (provider.isSelected(v)) {
                provider.collapseItem(v);
            } else {
                provider.expandItem(v);

                if (provider.isLastItem(v)) {
                    recyclerView.smoothScrollBy(0, 120);
                }
            }
            return true;
        });

        // On an expanded row a tap only collapses it; on a normal row a tap starts a call.
        holder.mClMainLayout.setOnClickListener(v -> {

            if (provider.isSelected(v)) {
                provider.collapseItem(v);
            } else {
                provider.clickAction(PhonebookActions.CALL, v);
            }
        });

        String avatar = item.getData(PhonebookContact.AVATAR);

        if (!TextUtils.isEmpty(avatar)) {

            // check if we have local avatar
            if (avatar != null && avatar.startsWith("content://")) {
                Log.v(tag, "Local avatar: " + avatar);
            } else {
                // get avatar url
                Avatar avatarState = AvatarProvider.INSTANCE.getAvatar();

                if (avatarState == null) {
                    Log.w(tag, "We can't obtain avatar download link.");
                } else {
                    avatar = avatarState.getAvatarDownloadLink(avatar);
                }
            }
        }

        Context context = holder.mIvAvatar.getContext();

        holder.mIvAvatar.setTransparentPresence();

        // The placeholder is a round initials drawable on slate grey when the name qualifies,
        // otherwise the stock avatar. The loaded image is cropped to a circle.
        Glide.with(context)
                .load(avatar)
                .placeholder(PhonebookUtils.hasName(name) ? CustomInitialsDrawable.builder(context)
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(name) : placeholderAvatar)
                .transform(new CircleTransform(context))
                .into(holder.mIvAvatar);

        // Expanded rows rewire their buttons on every bind because holders are recycled. The chat
        // option is always hidden, and the star icon shows the provider's favourite state.
        if (viewType == CHILD_ITEM_VIEW_TYPE_EXPANDED) {

            // hide chat option
            holder.mllChat.setVisibility(View.GONE);

            holder.mllFavourite.setOnClickListener(v -> provider.clickAction(PhonebookActions.FAVOURITE, v));

            holder.mllCall.setOnClickListener(v -> provider.clickAction(PhonebookActions.CALL, v));

            holder.mllInfo.setOnClickListener(v -> provider.clickAction(PhonebookActions.PROFILE, v));

            if (provider.isFavourite(item)) {
                holder.mIvFavourite.setImageResource(R.drawable.ic_star);
            } else {
                holder.mIvFavourite.setImageResource(R.drawable.ic_star_border);
            }
        }
    }

    @Override
    public int getItemCount() {
        return provider.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {

        // Selection picks the layout, so a row switches layouts only after a change notification
        // makes RecyclerView rebind it.
        if (provider.isSelected(position)) {
            return CHILD_ITEM_VIEW_TYPE_EXPANDED;
        } else {
            return CHILD_ITEM_VIEW_TYPE_NORMAL;
        }
    }

    public void search(String query) {
        provider.search(query);
    }

    // -------------------------------------------------------------------------------------------------- ADAPTER LIFECYCLE STARTS

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Resets the provider's selection on detach, then drops the RecyclerView reference held
        // for scrolling.
        if (provider != null) {
            provider.resetSelected();
        }

        this.recyclerView = null;
    }
}
