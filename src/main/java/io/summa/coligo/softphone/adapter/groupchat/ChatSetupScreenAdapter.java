/*
 * Binds a fixed list of chosen roster users to rows that show the name, the phone number taken
 * from the extension, presence and a round avatar. The list is read on every bind and on every
 * count, so changes to it appear only after the owner notifies this adapter.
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
import io.summa.coligo.softphone.adapter.viewholder.GroupChatSettupViewHolder;
import io.summa.coligo.softphone.image.CircleTransform;
import io.summa.coligo.softphone.utils.CustomInitialsDrawable;
import io.summa.coligo.softphone.utils.RosterUtils;

import java.util.List;

public class ChatSetupScreenAdapter extends RecyclerView.Adapter<GroupChatSettupViewHolder> {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private final String tag;
    private List<RosterUser> selectedUsers;

    public ChatSetupScreenAdapter(List<RosterUser> selectedUsers) {
        this.selectedUsers = selectedUsers;
        tag = getClass().getSimpleName();
    }

    @NonNull
    @Override
    public GroupChatSettupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_setup_list_element_layout, parent, false);
        return new GroupChatSettupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupChatSettupViewHolder holder, int position) {
        // Position indexes straight into selectedUsers, and getItemCount reads the same list, so
        // positions stay in range while the list is unchanged.
        RosterUser user = selectedUsers.get(position);
        holder.mtvName.setText(user.getFieldValue(RosterUser.DISPLAY_NAME));
        holder.mtvPhoneNumber.setText(RosterUtils.extractNumberFromExtension(user.getFieldValue(RosterUser.EXTENSION)));
        // The stored avatar value becomes a download link only when it is non-empty and an Avatar
        // instance exists. Otherwise the raw value goes to Glide as it is, so an empty value stays
        // empty.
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
        // While the image loads, Glide shows a round initials drawable built from the display name
        // on a slate grey background. The loaded image is then cropped to a circle.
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
    }

    @Override
    public int getItemCount() {
        return selectedUsers.size();
    }
}
