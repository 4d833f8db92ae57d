/*
 * Feeds an expandable RecyclerView list of phonebook groups and their contacts, built on
 * AbstractExpandableItemAdapter. Every count, stable id and item is read from a
 * PhonebookAdapterProvider, which is handed this adapter in the constructor. Group rows show a
 * formatted header title and an expand arrow. Child rows use one of two layouts, chosen by asking
 * the provider whether that contact row is expanded. Binding a contact fills its name, job title
 * and avatar, and wires taps and long-presses back to the provider, which decides expanding,
 * collapsing and actions such as calling.
 */
package io.summa.coligo.softphone.adapter;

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
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.avatar.Avatar;
import io.summa.coligo.grid.avatar.AvatarProvider;
import io.summa.coligo.grid.phonebook.PhonebookContact;
import io.summa.coligo.grid.phonebook.PhonebookGroup;
import io.summa.coligo.grid.roster.RosterGroup;
import io.summa.coligo.grid.utils.PhonebookUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.phonebook.DummyPhonebookContact;
import io.summa.coligo.softphone.adapter.phonebook.PhonebookActions;
import io.summa.coligo.softphone.adapter.viewholder.GroupViewHolder;
import io.summa.coligo.softphone.adapter.viewholder.UserViewHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;

public class PhonebookAdapter extends AbstractExpandableItemAdapter<GroupViewHolder, UserViewHolder> {

    /**
     * Child view types: getChildItemViewType returns one of these and onCreateChildViewHolder
     * inflates the matching layout, so the two must stay in step.
     */
    private static final int CHILD_ITEM_VIEW_TYPE_NORMAL = 1;
    private static final int CHILD_ITEM_VIEW_TYPE_EXPANDED = 2;

    private final PhonebookAdapterProvider provider;

    private final String tag;

    /**
     * Set while attached to a RecyclerView and cleared on detach; it is used only to scroll after
     * the provider's last contact is expanded.
     */
    private RecyclerView recyclerView;

    /**
     * Loaded once from the provider's context and shared by every contact whose display name is
     * not accepted by PhonebookUtils.hasName.
     */
    private final Drawable placeholderAvatar;

    /**
     * Create phonebook adapter
     *
     * @param provider Phonebook provider.
     */
    public PhonebookAdapter(PhonebookAdapterProvider provider) {
        // With stable ids, the provider's group and child ids must stay unique and unchanged for
        // the same item across data changes.
        setHasStableIds(true);

        this.provider = provider;
        // The provider gets its back-reference to this adapter first, and its context is then used
        // to load the placeholder avatar.
        provider.setAdapter(this);
        tag = this.getClass().getSimpleName();

        placeholderAvatar = ContextCompat.getDrawable(provider.getContext(), R.drawable.avatar_placeholder);
    }

    @Override
    public int getGroupCount() {
        return provider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return provider.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return provider.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return provider.getChildId(groupPosition, childPosition);
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View v = inflater.inflate(R.layout.group_holder, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public UserViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View v;
        switch (viewType) {
            case CHILD_ITEM_VIEW_TYPE_NORMAL:
                v = inflater.inflate(R.layout.phonebook_user_item_holder, parent, false);
                break;
            case CHILD_ITEM_VIEW_TYPE_EXPANDED:
                v = inflater.inflate(R.layout.phonebook_user_item_holder_expanded, parent, false);
                break;
            default:
                // Only the two child constants reach this switch, because getChildItemViewType
                // returns nothing else, so a new view type needs a case here as well.
                throw new IllegalStateException("Did not provide proper view type implementation.");
        }

        return new UserViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int groupPosition, int viewType) {
        final PhonebookGroup group = provider.getGroupItem(groupPosition);

        final String nameValue = group.getValue(PhonebookGroup.NAME);
        Log.v(tag, "Phonebook group: " + nameValue);
        // A group's name takes precedence over its type. Underscores become spaces and the text is
        // upper-cased, so sales_team shows as SALES TEAM. A name reading system_private in any
        // letter case shows the localized personal phonebook title instead.
        if (nameValue != null && !TextUtils.isEmpty(nameValue)) {
            String formatedTitle = nameValue.toUpperCase().replace("_", " ");
            if (nameValue.replace("_", " ").equalsIgnoreCase("SYSTEM PRIVATE")) {
                String personal = holder.mTvHeaderTitle.getContext().getString(R.string.personal_phonebook).toUpperCase();
                HeapInternal.suppress_android_widget_TextView_setText(holder.mTvHeaderTitle, personal);
            } else {
                HeapInternal.suppress_android_widget_TextView_setText(holder.mTvHeaderTitle, formatedTitle);
            }
        } else {
            // Groups without a name fall back to the roster type. The type favorite maps to the
            // localized favorites title, and any other type is formatted like a name. With neither
            // value, the header text is not set in this call.
            final String type = group.getValue(RosterGroup.TYPE);
            if (type != null && !TextUtils.isEmpty(type)) {
                if ("favorite".equals(type)) {
                    String fav = holder.mTvHeaderTitle.getContext().getString(R.string.favorites).toUpperCase();
                    HeapInternal.suppress_android_widget_TextView_setText(holder.mTvHeaderTitle, fav);
                } else {
                    String formatedType = type.toUpperCase().replace("_", " ");
                    HeapInternal.suppress_android_widget_TextView_setText(holder.mTvHeaderTitle, formatedType);

                }
            }
        }

        // The arrow icon is changed only when the updated flag is present; otherwise the icon from
        // the holder's previous bind stays.
        int expandState = holder.getExpandStateFlags();
        // Highest bit marks an updated state, value 4 marks an expanded group.
        if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0) {
                holder.mIvExpand.setImageResource(R.drawable.ic_expand_more);
            } else {
                holder.mIvExpand.setImageResource(R.drawable.ic_expand_less);
            }
        }
    }

    @Override
    public void onBindChildViewHolder(final UserViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final PhonebookContact phonebookContact = provider.getChildItem(groupPosition, childPosition);
        final Context context = holder.mIvAvatar.getContext();

        // DummyPhonebookContact rows get fixed empty-state texts in grey and a disabled,
        // non-clickable layout, so taps and long-presses on them are not handled.
        if (phonebookContact instanceof DummyPhonebookContact) {
            HeapInternal.suppress_android_widget_TextView_setText(holder.mTvUsername, R.string.empty_item_title);
            holder.mTvUsername.setTextColor(context.getResources().getColor(R.color.pinkish_grey));
            HeapInternal.suppress_android_widget_TextView_setText(holder.mTvJobTitle, R.string.empty_item_summary);
            holder.mTvJobTitle.setTextColor(context.getResources().getColor(R.color.pinkish_grey));

            // Now we show transparent avatar and presence.
            Glide.with(context).load(R.drawable.avatar_dummy).into(holder.mIvAvatar);
            holder.mIvAvatar.setTransparentPresence();
            holder.mClMainLayout.setClickable(false);
            holder.mClMainLayout.setEnabled(false);

        } else {
            // A real contact re-enables the layout, because a recycled holder may have been
            // disabled by an earlier dummy bind.
            final String displayName = phonebookContact.getDisplayName();
            HeapInternal.suppress_android_widget_TextView_setText(holder.mTvUsername, displayName);
            holder.mTvUsername.setTextColor(context.getResources().getColor(R.color.charcoal_grey));
            HeapInternal.suppress_android_widget_TextView_setText(holder.mTvJobTitle, phonebookContact.getData(PhonebookContact.JOB_TITLE));
            holder.mTvJobTitle.setTextColor(context.getResources().getColor(R.color.mountain_mist));

            holder.mClMainLayout.setClickable(true);
            holder.mClMainLayout.setEnabled(true);
            // Returning true consumes the long-press so the tap listener does not also run.
            // Expanding the provider's last item scrolls the list 120 pixels down so the expanded
            // row's actions come into view.
            holder.mClMainLayout.setOnLongClickListener((View v) -> {
                // We solve expanding positioning via recycler view scrolling.
                if (provider.isExpanded(v)) {
                    provider.collapseItem(v);
                } else {
                    provider.expandItem(v);
                    if (provider.isLastItem(v)) {
                        recyclerView.smoothScrollBy(0, 120);
                    }
                }
                return true;
            });

            // A tap on an expanded row only collapses it; on a collapsed row it asks the provider
            // to run the CALL action for this view.
            holder.mClMainLayout.setOnClickListener((View v) -> {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
                // Click main layout is call.
                if (provider.isExpanded(v)) {
                    provider.collapseItem(v);
                } else {
                    provider.clickAction(PhonebookActions.CALL, v);
                }
            });


            String avatar = phonebookContact.getData(PhonebookContact.AVATAR);

            if (!TextUtils.isEmpty(avatar)) {
                if (avatar != null && avatar.startsWith("content://")) {
                    Log.v(tag, "Local avatar: " + avatar);
                } else {
                    final Avatar avatarInstance = AvatarProvider.INSTANCE.getAvatar();
                    if (avatarInstance != null) {
                        avatar = avatarInstance.getAvatarDownloadLink(avatar);
                    } else {
                        Log.w(tag, "We can't obtain avatar download link.");
                    }
                }
            }

            // Presence is reset to transparent before every load because holders are recycled
            // between contacts.
            holder.mIvAvatar.setTransparentPresence();
            // While the image loads, a round initials drawable on slate grey is shown when
            // PhonebookUtils.hasName accepts the display name, and the shared placeholder
            // otherwise. The loaded image is cropped by CircleTransform.
            Glide.with(context)
                    .load(avatar)
                    .placeholder(PhonebookUtils.hasName(displayName) ?
                            CustomInitialsDrawable.builder(context)
                                    .startConfig().isFullName()
                                    .backgroundColorRes(R.color.slate_grey)
                                    .endConfig().buildRound(displayName)
                            : placeholderAvatar)
                    .transform(new CircleTransform(context))
                    .into(holder.mIvAvatar);
        }

        // Only the expanded layout has the action row. Chat is hidden, and favourite, call and
        // info forward to the provider's FAVOURITE, CALL and PROFILE actions. The star reflects
        // provider.isFavourite at bind time.
        if (viewType == CHILD_ITEM_VIEW_TYPE_EXPANDED) {

            holder.mllChat.setVisibility(View.GONE);
            holder.mllFavourite.setOnClickListener((View v) -> {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
                provider.clickAction(PhonebookActions.FAVOURITE, v);
            });
            holder.mllCall.setOnClickListener((View v) -> {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
                provider.clickAction(PhonebookActions.CALL, v);
            });
            holder.mllInfo.setOnClickListener((View v) -> {
                HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
                provider.clickAction(PhonebookActions.PROFILE, v);
            });
            if (provider.isFavourite(phonebookContact)) {
                holder.mIvFavourite.setImageResource(R.drawable.ic_star);
            } else {
                holder.mIvFavourite.setImageResource(R.drawable.ic_star_border);
            }
        }
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // Expansion is modelled as a per-child view type. When the provider's expanded state for a
        // row changes and the row is rebound, a holder with the other layout is created for it.
        if (provider.isExpanded(groupPosition, childPosition)) {
            return CHILD_ITEM_VIEW_TYPE_EXPANDED;
        } else {
            return CHILD_ITEM_VIEW_TYPE_NORMAL;
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Every group header may be toggled by a touch, wherever on the header it lands.
        return true;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so the long-press handler can scroll the list; it is released again in
        // onDetachedFromRecyclerView.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }
}
