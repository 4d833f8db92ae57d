/*
 * Shows roster search results, and any row can be expanded in place to reveal favourite, call,
 * profile and chat actions. The provider decides which position is selected, and getItemViewType
 * maps that to one of two layouts, so only a selected row gets the expanded holder. Click and
 * long-click listeners ask the provider to expand, collapse or run an action for the tapped view.
 * The RecyclerView reference is kept only while the adapter is attached; it is used for scrolling,
 * and the selection is reset on detach.
 */
package io.summa.coligo.softphone.adapter.roster.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.roster.RosterActions;
import io.summa.coligo.softphone.adapter.viewholder.UserViewHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.KeyboardUtils;

public class RosterSearchAdapter extends RecyclerView.Adapter<UserViewHolder> {

    /**
     * These are the view type codes returned by getItemViewType, and onCreateViewHolder accepts
     * only these two.
     */
    private static final int CHILD_ITEM_VIEW_TYPE_NORMAL = 1;
    private static final int CHILD_ITEM_VIEW_TYPE_EXPANDED = 2;
    private final String tag;
    /**
     * Set in the constructor, which also registers this adapter with the provider.
     */
    private RosterSearchAdapterProvider mProvider;
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private RecyclerView mRecyclerView;

    public RosterSearchAdapter(RosterSearchAdapterProvider provider) {
        this.mProvider = provider;
        mProvider.setAdapter(this);

        tag = getClass().getSimpleName();
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case CHILD_ITEM_VIEW_TYPE_NORMAL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_holder, parent, false);
                break;
            case CHILD_ITEM_VIEW_TYPE_EXPANDED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_holder_expanded, parent, false);
                break;
            default:
                // Reached only for a code other than the two constants, which getItemViewType
                // never returns.
                throw new IllegalStateException("Did not provide proper view type implementation.");
        }
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final UserViewHolder holder, int position) {
        // The holder's view type tells whether the expanded action views exist and need wiring
        // below.
        int viewType = holder.getItemViewType();
        final RosterUser item = mProvider.getItem(position);

        holder.mTvUsername.setText(item.getFieldValue(RosterUser.DISPLAY_NAME));
        holder.mTvJobTitle.setText(item.getFieldValue(RosterUser.JOB_TITLE));

        // A long press hides the soft keyboard first, then toggles the row: a selected row
        // collapses and an unselected one expands.
        holder.mClMainLayout.setOnLongClickListener(v -> {
            KeyboardUtils.closeSoftInput(v, holder.mClMainLayout.getContext());
            if (mProvider.isSelected(v)) {
                mProvider.collapseItem(v);
            } else {
                mProvider.expandItem(v);
                // When the newly expanded row is the last item, the list scrolls 120 pixels
                // further down.
                if (mProvider.isLastItem(v)) {
                    mRecyclerView.smoothScrollBy(0, 120);
                }
            }
            return true;
        });

        // A plain tap on a selected row only collapses it. On any other row it runs the DEFAULT
        // action.
        holder.mClMainLayout.setOnClickListener(v -> {
            if (mProvider.isSelected(v)) {
                mProvider.collapseItem(v);
            } else {
                mProvider.clickAction(RosterActions.DEFAULT, v);
            }
        });

        String avatarUri = item.getFieldValue(RosterUser.AVATAR);
        // This is the same lookup as in the forward rows. Only a non-empty value becomes a
        // download link, and without an Avatar instance the stored value is loaded with a warning.
        if (!TextUtils.isEmpty(avatarUri)) {
            final Avatar avatarInstance = AvatarProvider.INSTANCE.getAvatar();
            if (avatarInstance != null) {
                avatarUri = avatarInstance.getAvatarDownloadLink(avatarUri);
            } else {
                Log.w(tag, "We can't obtain avatar download link.");
            }
        }
        final Context context = holder.mIvAvatar.getContext();

        holder.mIvAvatar.setPresence(item.getPresence());
        Glide.with(context)
                .load(avatarUri)
                .placeholder(CustomInitialsDrawable.builder(holder.mIvAvatar.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(item.getFieldValue(RosterUser.DISPLAY_NAME)))
                .transform(new CircleTransform(context))
                .into(holder.mIvAvatar);

        // Normal rows have no action views, so these listeners and the star icon are set only on
        // expanded rows.
        if (viewType == CHILD_ITEM_VIEW_TYPE_EXPANDED) {
            holder.mllFavourite.setOnClickListener(v -> {
                mProvider.clickAction(RosterActions.FAVOURITE, v);
            });
            holder.mllCall.setOnClickListener(v -> {
                mProvider.clickAction(RosterActions.CALL, v);
            });
            holder.mllInfo.setOnClickListener(v -> {
                mProvider.clickAction(RosterActions.PROFILE, v);
            });
            holder.mllChat.setOnClickListener(v -> {
                mProvider.clickAction(RosterActions.CHAT, v);
            });

            // A favourite user gets the filled star, and any other user gets the outlined star.
            if (mProvider.isFavourite(item)) {
                holder.mIvFavourite.setImageResource(R.drawable.ic_star);
            } else {
                holder.mIvFavourite.setImageResource(R.drawable.ic_star_border);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mProvider.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Here the selection is looked up by position, while the click listeners look it up by the
        // tapped view.
        if (mProvider.isSelected(position)) {
            return CHILD_ITEM_VIEW_TYPE_EXPANDED;
        } else {
            return CHILD_ITEM_VIEW_TYPE_NORMAL;
        }
    }

    public void search(String query) {
        mProvider.search(query);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Asks the provider to reset its selection when the list detaches. The null check covers a
        // missing provider, and the RecyclerView reference is dropped after it.
        if (mProvider != null) {
            mProvider.resetSelected();
        }
        mRecyclerView = null;
    }
}
