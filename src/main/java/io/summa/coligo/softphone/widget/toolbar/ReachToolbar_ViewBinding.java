/*
 * A Butter Knife binder that fills ReachToolbar's three view fields from a source view and nulls
 * them again on unbind. findRequiredViewAsType throws when an id is missing or its view has
 * another type.
 */
package io.summa.coligo.softphone.widget.toolbar;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class ReachToolbar_ViewBinding implements Unbinder {

    private ReachToolbar target;

    @UiThread
    public ReachToolbar_ViewBinding(ReachToolbar target) {
        // Uses the toolbar itself as the view to search.
        this(target, target);
    }

    @UiThread
    public ReachToolbar_ViewBinding(ReachToolbar target, View source) {
        this.target = target;

        target.tvReachLabel = Utils.findRequiredViewAsType(source, R.id.tvReachLabel,
                "field 'tvReachLabel'", TextView.class);
        target.ivPresence = Utils.findRequiredViewAsType(source, R.id.ivPresence,
                "field 'ivPresence'", ImageView.class);
        target.ivSettings = Utils.findRequiredViewAsType(source, R.id.ivSettings,
                "field 'ivSettings'", ImageView.class);

    }

    @Override
    public void unbind() {
        // unbind works only once: the target is cleared first, so a second call finds null and
        // throws.
        ReachToolbar target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvReachLabel = null;
        target.ivPresence = null;
        target.ivSettings = null;
    }
}
