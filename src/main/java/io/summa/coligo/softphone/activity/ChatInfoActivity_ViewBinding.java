/*
 * Connects ChatInfoActivity to its layout. The constructor looks up the toolbar, the avatar and
 * three text views by id and stores them in the activity's fields. It also routes clicks on the
 * avatar and on the add, mute and delete rows to onClick through debouncing listeners. unbind
 * reverses this by nulling the activity's view fields and detaching the listeners, and it may be
 * called only once.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.PresenceImageView;

/**
 * Binding for ChatInfoActivity.
 */

public class ChatInfoActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind uses null here to detect a second call.
     */
    private ChatInfoActivity target;

    /**
     * These view references are kept only so unbind can remove the click listeners from those
     * views.
     */
    private View viewMuteGroup;
    private View viewDeleteGroup;
    private View viewAddItem;
    private View viewChatAvatar;

    /**
     * Uses the window's decor view as the search root, so ids are looked up across the whole
     * window content.
     */
    public ChatInfoActivity_ViewBinding(ChatInfoActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ChatInfoActivity_ViewBinding(final ChatInfoActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView and its typed variants throw IllegalStateException, naming the field in
        // the message, when the id is missing or the view has the wrong type.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.group_chat_info_toolbar, "field 'toolbar'", Toolbar.class);
        view = Utils.findRequiredView(source, R.id.ivChatAvatar, "field 'chatAvatar' and method 'onClick'");
        target.chatAvatar = Utils.castView(view, R.id.ivChatAvatar, "field 'chatAvatar'", PresenceImageView.class);
        viewChatAvatar = view;
        // DebouncingOnClickListener ignores further clicks until the main thread has posted its
        // re-enable, so a double tap calls onClick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        target.userName = Utils.findRequiredViewAsType(source, R.id.tvChatInfoUserDisplayName, "field 'userName'", TextView.class);
        target.userJobTitle = Utils.findRequiredViewAsType(source, R.id.tvChatInfoUserJobTitle, "field 'userJobTitle'", TextView.class);
        target.userCompany = Utils.findRequiredViewAsType(source, R.id.tvChatInfoUserCompany, "field 'userCompany'", TextView.class);
        view = Utils.findRequiredView(source, R.id.clAddItem, "method 'onClick'");
        viewAddItem = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.clMuteGroup, "method 'onClick'");
        viewMuteGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.clDeleteGroup, "method 'onClick'");
        viewDeleteGroup = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        ChatInfoActivity target = this.target;
        // A second unbind throws here instead of failing later on view fields that are already
        // null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.chatAvatar = null;
        target.userName = null;
        target.userJobTitle = null;
        target.userCompany = null;

        // Listeners are detached so these views no longer call into the activity after unbinding.
        viewChatAvatar.setOnClickListener(null);
        viewChatAvatar = null;
        viewAddItem.setOnClickListener(null);
        viewAddItem = null;
        viewMuteGroup.setOnClickListener(null);
        viewMuteGroup = null;
        viewDeleteGroup.setOnClickListener(null);
        viewDeleteGroup = null;
    }
}
