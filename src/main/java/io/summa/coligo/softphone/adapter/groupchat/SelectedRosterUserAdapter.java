/*
 * Shows the users picked for a group chat as avatars, with a remove control and a new-member
 * marker. When chatId is empty, tapping an avatar asks the callback to remove that user. The
 * adapter never edits the list itself, so the owner must change selectedUsers and notify it. Each
 * bind reads the list, and getItemCount reads the same list.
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
import io.summa.coligo.softphone.adapter.viewholder.GroupChatViewSelectedHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;

import java.util.List;

public class SelectedRosterUserAdapter extends RecyclerView.Adapter<GroupChatViewSelectedHolder> {

    private final String tag;
    private List<RosterUser> selectedUsers;
    private ISelectedGroupCallback selectionCallback;
    private String chatId;

    public SelectedRosterUserAdapter(List<RosterUser> selectedUsers, ISelectedGroupCallback hostInterface, String chatId) {
        this.selectedUsers = selectedUsers;
        tag = getClass().getSimpleName();
        this.selectionCallback = hostInterface;
        this.chatId = chatId;
    }

    @NonNull
    @Override
    public GroupChatViewSelectedHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.group_chat_selected_items_list_item, parent, false);
        return new GroupChatViewSelectedHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final GroupChatViewSelectedHolder holder, int position) {
        final RosterUser user = selectedUsers.get(position);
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
        // Presence is always set to the literal offline here, not taken from the user.
        holder.mIvAvatar.setPresence("offline");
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
        // With no chatId, the remove icon shows and a tap on the avatar removes the user. With a
        // chatId, the listener is cleared and the icon is hidden but keeps its space in the
        // layout, so a recycled row cannot keep an old remove action.
        if (TextUtils.isEmpty(chatId)) {
            holder.mIvRemoveButton.setVisibility(View.VISIBLE);
            holder.mIvAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectionCallback.removeUser(user);
                }
            });

        } else{
            holder.mIvAvatar.setOnClickListener(null);
            holder.mIvRemoveButton.setVisibility(View.INVISIBLE);

        }

        // The temporary field must equal the exact string true for the marker to show. Null or any
        // other value, such as TRUE, hides it with GONE, which frees its space.
        String field = user.getTmpFieldValue(RosterUser.IS_USER_ADDED_TO_CHAT);
        if(field != null) {
            if(field.equals("true")) {
                holder.mIvNewMember.setVisibility(View.VISIBLE);
            } else{
                holder.mIvNewMember.setVisibility(View.GONE);
            }
        } else{
            holder.mIvNewMember.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return selectedUsers.size();
    }
}
