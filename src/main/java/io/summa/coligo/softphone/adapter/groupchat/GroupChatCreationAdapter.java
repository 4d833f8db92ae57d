/*
 * Renders roster users as selectable rows and reports each tap to a selection callback. Rows come
 * from a GroupChatCreationAdapterProvider, which holds the current full or filtered data. The
 * constructor registers this adapter with that provider, so the provider's data changes refresh
 * the list. Whether a row is ticked depends on the selectedUsers list passed in, so that list and
 * the callback's add and remove must stay in step. A non-empty chatId stops already selected users
 * from being unticked here.
 */
package io.summa.coligo.softphone.adapter.groupchat;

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
import io.summa.coligo.softphone.adapter.viewholder.GroupChatViewHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.RosterUtils;

import java.util.List;

/**
 * Adapter which provide UI for RosterUser list objects.
 */
public class GroupChatCreationAdapter extends RecyclerView.Adapter<GroupChatViewHolder> {

    private GroupChatCreationAdapterProvider mProvider;
    private final String tag;

    private List<RosterUser> selectedUsers;
    private ISelectedGroupCallback selectionCallback;
    private String chatId;

    public GroupChatCreationAdapter(GroupChatCreationAdapterProvider provider, List<RosterUser> selectedUsers, ISelectedGroupCallback selectedGroupCallback, String chatId) {
        mProvider = provider;
        this.selectedUsers = selectedUsers;
        // Registering here lets the provider's setData and itemsUpdated calls notify this adapter.
        // The provider must not be given data before this point, because those calls use the
        // adapter.
        mProvider.setAdapter(this);
        tag = getClass().getSimpleName();
        this.selectionCallback = selectedGroupCallback;
        this.chatId = chatId;
    }

    @NonNull
    @Override
    public GroupChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.group_chat_member_selection_item, parent, false);
        return new GroupChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final GroupChatViewHolder holder, int position) {
        // Items come from the provider, not from selectedUsers, so position refers to the full or
        // filtered roster.
        final RosterUser user = mProvider.getItem(position);
        holder.mTvUsername.setText(user.getFieldValue(RosterUser.DISPLAY_NAME));
        holder.mTvPhoneNumber.setText(RosterUtils.extractNumberFromExtension(user.getFieldValue(RosterUser.EXTENSION)));
        String connectionUri = user.getFieldValue(RosterUser.AVATAR);
        if (!TextUtils.isEmpty(connectionUri)) {
            Avatar avatar = AvatarProvider.INSTANCE.getAvatar();
            if (avatar != null) {
                connectionUri = avatar.getAvatarDownloadLink(connectionUri);
            } else {
                Log.w(tag, "We can't obtain avatar download link.");
            }
        }
        final Context context = holder.mIvAvatar.getContext();
        holder.mIvAvatar.setPresence(user.getPresence());
        Glide.with(context)
                .load(connectionUri)
                .placeholder(CustomInitialsDrawable.builder(holder.mIvAvatar.getContext())
                        .startConfig()
                        .isFullName()
                        .backgroundColorRes(R.color.slate_grey)
                        .endConfig()
                        .buildRound(user.getFieldValue(RosterUser.DISPLAY_NAME)))
                .transform(new CircleTransform(context))
                .into(holder.mIvAvatar);

        // The tick uses the list's contains, so RosterUser equality decides it. Both branches set
        // the icon, so a recycled holder never keeps the previous row's state.
        if (selectedUsers.contains(user)) {
            holder.mIvSelected.setImageResource(R.drawable.ic_check);
        } else {
            holder.mIvSelected.setImageResource(R.drawable.grey_circle);
        }
        // The listener captures the user from this bind, and rebinding replaces it. Contains is
        // checked again at tap time, because the selection may have changed since the row was
        // bound.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedUsers.contains(user)) {
                    // Removal happens only when chatId is empty. When a chatId is set, a selected
                    // user stays selected and the tap does nothing.
                    if (TextUtils.isEmpty(chatId)) {
                        holder.mIvSelected.setImageResource(R.drawable.grey_circle);
                        selectionCallback.removeUser(user);
                    }
                } else {
                    // The icon changes at once. selectedUsers itself changes only if the callback
                    // changes it, and the next bind reads that list.
                    holder.mIvSelected.setImageResource(R.drawable.ic_check);
                    selectionCallback.addUser(user);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mProvider.getItemCount();
    }

    /**
     * Filtering is handed to the provider, which replaces its data and notifies this adapter.
     */
    public void search(String query) {
        mProvider.search(query);
    }
}
