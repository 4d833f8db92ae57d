/*
 * Connects GroupChatInfoActivity to its layout. The constructor finds the toolbar, the group
 * avatar, the name editor, the members wrapper and the mute, leave, delete and add rows, then
 * assigns them to the activity's fields. Clicks on the avatar and those four rows are routed to
 * the activity's onClick through debouncing listeners. The view references held here exist so
 * unbind can detach those five listeners; unbind also nulls the activity's fields and throws if
 * called a second time.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.UserProfileEditText;

public class GroupChatInfoActivity_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is how a repeated unbind is detected.
     */
    private GroupChatInfoActivity target;

    private View viewGroupChatAvatar;
    private View viewMuteGroup;
    private View viewLeaveGroup;
    private View viewDeleteGroup;
    private View viewAddItem;

    /**
     * Binds against the window's decor view, so ids are searched over the whole window content.
     */
    public GroupChatInfoActivity_ViewBinding(GroupChatInfoActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public GroupChatInfoActivity_ViewBinding(final GroupChatInfoActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup throws IllegalStateException naming the field when the view is missing from
        // the layout. castView also throws when the view is not of the expected type; for example,
        // clMuteGroup must be a ViewGroup.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.group_chat_info_toolbar, "field 'toolbar'", Toolbar.class);
        view = Utils.findRequiredView(source, R.id.ivGroupChatAvatar, "field 'groupChatAvatar' and method 'onClick'");
        target.groupChatAvatar = Utils.castView(view, R.id.ivGroupChatAvatar, "field 'groupChatAvatar'", ImageView.class);
        viewGroupChatAvatar = view;
        // Debouncing drops a tap that arrives before the main thread resets ButterKnife's shared
        // flag, so quick taps on any of these views yield a single onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        target.groupChatName = Utils.findRequiredViewAsType(source, R.id.etGroupChatName, "field 'groupChatName'", UserProfileEditText.class);
        target.membersWrapper = Utils.findRequiredViewAsType(source, R.id.llMembersWrapper, "field 'membersWrapper'", LinearLayout.class);
        // The mute, leave and delete rows are bound both as fields on the activity and as click
        // sources, so a missing or mistyped row fails here.
        view = Utils.findRequiredView(source, R.id.clMuteGroup, "field 'vgMute' and method 'onClick'");
        target.vgMute = Utils.castView(view, R.id.clMuteGroup, "field 'vgMute'", ViewGroup.class);
        viewMuteGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.clLeaveGroup, "field 'vgLeave' and method 'onClick'");
        target.vgLeave = Utils.castView(view, R.id.clLeaveGroup, "field 'vgLeave'", ViewGroup.class);
        viewLeaveGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.clDeleteGroup, "field 'vgDelete' and method 'onClick'");
        target.vgDelete = Utils.castView(view, R.id.clDeleteGroup, "field 'vgDelete'", ViewGroup.class);
        viewDeleteGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.clAddItem, "field 'clAddItem' and method 'onClick'");
        target.clAddItem = Utils.castView(view, R.id.clAddItem, "field 'clAddItem'", ConstraintLayout.class);
        viewAddItem = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        GroupChatInfoActivity target = this.target;
        // Clearing target before nulling the fields makes a second unbind fail fast with "Bindings
        // already cleared."
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.groupChatAvatar = null;
        target.groupChatName = null;
        target.membersWrapper = null;
        target.vgMute = null;
        target.vgLeave = null;
        target.vgDelete = null;
        target.clAddItem = null;

        // Removing the listeners stops these views from calling into the activity once the
        // bindings are cleared.
        viewGroupChatAvatar.setOnClickListener(null);
        viewGroupChatAvatar = null;
        viewMuteGroup.setOnClickListener(null);
        viewMuteGroup = null;
        viewLeaveGroup.setOnClickListener(null);
        viewLeaveGroup = null;
        viewDeleteGroup.setOnClickListener(null);
        viewDeleteGroup = null;
        viewAddItem.setOnClickListener(null);
        viewAddItem = null;
    }
}
