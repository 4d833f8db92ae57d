/*
 * Binds ProfileEditFragment's list, progress bar and no-internet banner to views found in the
 * inflated layout, and clears them again on unbind. The constructor fills the fragment's fields,
 * and unbind may run only once per binding.
 */
package io.summa.coligo.softphone.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;

public class ProfileEditFragment_ViewBinding implements Unbinder {
    private ProfileEditFragment target;

    @UiThread
    public ProfileEditFragment_ViewBinding(ProfileEditFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType fails if the layout lacks the id or the view has another type;
        // the quoted field name is used in that error.
        target.rvProfileData = Utils.findRequiredViewAsType(source, R.id.rvProfileData, "field 'rvProfileData'", RecyclerView.class);
        target.pbProgressBar = Utils.findRequiredViewAsType(source, R.id.pbProgress, "field 'pbProgressBar'", ProgressBar.class);
        target.llNoInternet = Utils.findRequiredViewAsType(source,R.id.llNoInternet,"field 'llNoInternet'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copying to a local first lets the field be nulled before the views are released.
        ProfileEditFragment target = this.target;
        if (target == null) {
            // A second unbind call ends here, because the first one nulled the target.
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.rvProfileData = null;
            target.pbProgressBar = null;
            target.llNoInternet = null;
        }
    }
}
