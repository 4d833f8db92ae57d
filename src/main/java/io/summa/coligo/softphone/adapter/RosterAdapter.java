/*
 * Shows a roster of groups, each holding users, in an expandable RecyclerView. The adapter keeps
 * no roster data: counts, stable ids, items, per-user expansion state, favourites and every click
 * action come from a RosterAdapterProvider, which gets a reference to the adapter when the adapter
 * is built. A user row uses one of two layouts: a normal one, or an expanded one that adds
 * favourite, call, profile and chat buttons. The provider's expansion state for that position
 * picks the layout. The RecyclerView is held only while the adapter is attached, so that a
 * long-press that expands the last user can scroll it into view.
 */
package io.summa.coligo.softphone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.roster.RosterUser;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.roster.DummyUser;
import io.summa.coligo.softphone.adapter.roster.RosterActions;
import io.summa.coligo.softphone.adapter.viewholder.GroupViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.UserViewHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;

public class RosterAdapter extends AbstractExpandableItemAdapter<GroupViewHolder, UserViewHolder> {

    /**
     * View type codes for user rows. getChildItemViewType returns them and onCreateChildViewHolder
     * maps each one to its layout; any other value makes view-holder creation throw.
     */
    private static final int CHILD_ITEM_VIEW_TYPE_NORMAL = 1;
    private static final int CHILD_ITEM_VIEW_TYPE_EXPANDED = 2;

    private RosterAdapterProvider mProvider;

    /**
     * Set in onAttachedToRecyclerView and cleared to null in onDetachedFromRecyclerView. The
     * long-press handler reads it to scroll after expanding the last item.
     */
    private RecyclerView mRecyclerView;
    /**
     * Log tag taken from the runtime class's simple name, used for the missing-avatar-link
     * warning.
     */
    private final String tag;

    public RosterAdapter(RosterAdapterProvider provider) {
        // Stable ids come from the provider's getGroupId and getChildId. The provider must return
        // the same id for the same group or user across data changes, or rows are matched to the
        // wrong items.
        setHasStableIds(true);

        mProvider = provider;
        // Hands the provider this adapter, presumably so it can report data or expansion changes
        // back; mProvider is already set at this point.
        provider.setAdapter(this);
        tag = this.getClass().getSimpleName();
    }

    @Override
    public int getGroupCount() {
        return mProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mProvider.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mProvider.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mProvider.getChildId(groupPosition, childPosition);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.group_holder, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public UserViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final View v;

        switch (viewType) {
            case CHILD_ITEM_VIEW_TYPE_NORMAL:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_holder, parent, false);
                break;
            case CHILD_ITEM_VIEW_TYPE_EXPANDED:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_holder_expanded, parent, false);
                break;
            default:
                // Reached only if a view type other than the two constants is requested.
                throw new IllegalStateException("Did not provide proper view type implementation.");
        }

        return new UserViewHolder(v);
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Every group header toggles on any tap; the touch point and target state are ignored.
        return true;
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        RosterGroup group = mProvider.getGroupItem(groupPosition);

        // The header title is the group name in upper case. If the name is empty, the group type
        // is used: "favorite" shows the localized favorites string in upper case, and a type such
        // as "work" shows "WORK". If both are empty the title is not set, so a recycled holder
        // keeps its previous text.
        String name = group.getFieldValue(RosterGroup.NAME);
        if (!TextUtils.isEmpty(name)) {
            holder.mTvHeaderTitle.setText(name.toUpperCase());
        } else {
            String type = group.getFieldValue(RosterGroup.TYPE);
            if (!TextUtils.isEmpty(type)) {
                if ("favorite".equals(type)) {
                    String favorites = holder.mTvHeaderTitle.getContext().getString(R.string.favorites);
                    holder.mTvHeaderTitle.setText(favorites.toUpperCase());
                } else {
                    holder.mTvHeaderTitle.setText(type.toUpperCase());
                }
            }
        }

        //bind the expand/collapse state to the UI
        final int expandState = holder.getExpandStateFlags();

        // 0x80000000: state flags were updated, 4: group is expanded
        if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            // The arrow icon changes only when the update flag is set; otherwise the icon already
            // shown is kept. An expanded group shows ic_expand_more and a collapsed group shows
            // ic_expand_less.
            if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0) {
                holder.mIvExpand.setImageResource(R.drawable.ic_expand_more);
            } else {
                holder.mIvExpand.setImageResource(R.drawable.ic_expand_less);
            }
        }
    }

    @Override
    public void onBindChildViewHolder(UserViewHolder holder, int groupPosition, int childPosition, int viewType) {
        RosterUser user = mProvider.getChildItem(groupPosition, childPosition);
        Context context = holder.mIvAvatar.getContext();
        // A DummyUser fills an empty group with a greyed placeholder row: fixed texts, the dummy
        // avatar and a transparent presence. The row is disabled and made non-clickable so it
        // cannot be opened.
        if (user instanceof DummyUser) {
            holder.mTvUsername.setText(R.string.empty_item_title);
            holder.mTvUsername.setTextColor(context.getResources().getColor(R.color.pinkish_grey));
            holder.mTvJobTitle.setText(R.string.empty_item_summary);
            holder.mTvJobTitle.setTextColor(context.getResources().getColor(R.color.pinkish_grey));
            Glide.with(context)
                    .load(R.drawable.avatar_dummy)
                    .into(holder.mIvAvatar);
            holder.mIvAvatar.setTransparentPresence();
            holder.mClMainLayout.setClickable(false);
            holder.mClMainLayout.setEnabled(false);

        } else {
            holder.mTvUsername.setText(user.getFieldValue(RosterUser.DISPLAY_NAME));
            // Colours, clickable and enabled are set again for real users because the holder may
            // be recycled from a placeholder row that changed them.
            holder.mTvUsername.setTextColor(context.getResources().getColor(R.color.charcoal_grey));
            holder.mTvJobTitle.setText(user.getFieldValue(RosterUser.JOB_TITLE));
            holder.mTvJobTitle.setTextColor(context.getResources().getColor(R.color.mountain_mist));
            holder.mClMainLayout.setClickable(true);
            holder.mClMainLayout.setEnabled(true);
            // A long-press toggles the row between expanded and normal. When it expands the last
            // item, the list scrolls down 120 pixels so the extra buttons come into view.
            // Returning true consumes the long-press.
            holder.mClMainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mProvider.isExpanded(v)) {
                        mProvider.collapseItem(v);
                    } else {
                        mProvider.expandItem(v);

                        if (mProvider.isLastItem(v)) {
                            mRecyclerView.smoothScrollBy(0, 120);
                        }
                    }

                    return true;
                }
            });

            // A tap on an expanded row only collapses it. A tap on a normal row runs the
            // provider's DEFAULT action.
            holder.mClMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProvider.isExpanded(v)) {
                        mProvider.collapseItem(v);
                    } else {
                        mProvider.clickAction(RosterActions.DEFAULT, v);
                    }
                }
            });

            // A non-empty avatar value is turned into a download link through the AvatarProvider
            // singleton. If no Avatar instance is registered, the raw value is kept and a warning
            // is logged.
            String avatar = user.getFieldValue(RosterUser.AVATAR);
            if (!TextUtils.isEmpty(avatar)) {
                Avatar avatarProvider = AvatarProvider.INSTANCE.getAvatar();
                if (null != avatarProvider) {
                    avatar = avatarProvider.getAvatarDownloadLink(avatar);
                } else {
                    Log.w(tag, "We can't obtain avatar download link.");
                }
            }

            String presence = user.getPresence();
            holder.mIvAvatar.setPresence(presence);

            // While the image loads, a round drawable with the user's initials on slate grey is
            // shown. The loaded image is cropped to a circle.
            Glide.with(context)
                    .load(avatar)
                    .placeholder(CustomInitialsDrawable.builder(holder.mIvAvatar.getContext())
                            .startConfig()
                            .isFullName()
                            .backgroundColorRes(R.color.slate_grey)
                            .endConfig()
                            .buildRound(user.getFieldValue(RosterUser.DISPLAY_NAME)))
                    .transform(new CircleTransform(context))
                    .into(holder.mIvAvatar);

            // Only expanded rows get the action buttons wired and the favourite star set. For
            // normal rows the switch does nothing.
            switch (viewType) {
                case CHILD_ITEM_VIEW_TYPE_EXPANDED:
                    holder.mIvChat.setVisibility(View.VISIBLE);

                    holder.mllFavourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mProvider.clickAction(RosterActions.FAVOURITE, v);
                        }
                    });

                    holder.mllCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mProvider.clickAction(RosterActions.CALL, v);
                        }
                    });

                    holder.mllInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mProvider.clickAction(RosterActions.PROFILE, v);
                        }
                    });

                    holder.mllChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mProvider.clickAction(RosterActions.CHAT, v);
                        }
                    });

                    // A filled star marks a user the provider reports as a favourite; otherwise an
                    // outlined star is shown.
                    if (mProvider.isFavourite(user)) {
                        holder.mIvFavourite.setImageResource(R.drawable.ic_star);
                    } else {
                        holder.mIvFavourite.setImageResource(R.drawable.ic_star_border);
                    }
                    break;
            }
        }
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // The view type follows the provider's current expansion state. A change to that state
        // shows up only when the row is rebound, which also creates a holder with the other
        // layout.
        if (mProvider.isExpanded(groupPosition, childPosition)) {
            return CHILD_ITEM_VIEW_TYPE_EXPANDED;
        } else {
            return CHILD_ITEM_VIEW_TYPE_NORMAL;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Stored only after the superclass has handled the attach.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared so the adapter holds no reference to a RecyclerView it no longer belongs to.
        mRecyclerView = null;
    }
}
