/*
 * Binds and releases the three views that ShareViaChatActivity declares with @BindView. The
 * constructor looks up each view by id in a source view and assigns it to the activity's field,
 * and unbind clears those fields again.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

public class ShareViaChatActivity_ViewBinding implements Unbinder {
    private ShareViaChatActivity target;

    /**
     * Uses the window's decor view as the source, so the lookups search the whole activity layout.
     */
    public ShareViaChatActivity_ViewBinding(ShareViaChatActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ShareViaChatActivity_ViewBinding(ShareViaChatActivity target, View source) {
        this.target = target;

        // Throws if the id is missing or the view has a different type; the quoted field name is
        // used in that error message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'",
                Toolbar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rvChatList,
                "field 'recyclerView'", CustomRecyclerView.class);
        target.tvEmptyList = Utils.findRequiredViewAsType(source, R.id.tvEmptyList,
                "field 'tvEmptyList'", TextView.class);
    }

    /**
     * The target is cleared before the fields, so a second unbind throws IllegalStateException
     * instead of silently doing nothing.
     */
    @Override
    public void unbind() {
        ShareViaChatActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.recyclerView = null;
        target.tvEmptyList = null;
    }
}
