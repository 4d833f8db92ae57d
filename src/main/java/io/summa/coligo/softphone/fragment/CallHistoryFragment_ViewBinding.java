/*
 * Links CallHistoryFragment's recyclerView and llEmptyList fields to the views with ids
 * rvCallHistory and llEmptyList in the inflated layout. The lookup fails when either view is
 * missing or has the wrong type. unbind sets both fields back to null.
 */
package io.summa.coligo.softphone.fragment;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.widget.CustomRecyclerView;

public class CallHistoryFragment_ViewBinding implements Unbinder {
    private CallHistoryFragment target;

    @UiThread
    public CallHistoryFragment_ViewBinding(CallHistoryFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rvCallHistory, "field 'recyclerView'", CustomRecyclerView.class);
        target.llEmptyList = Utils.findRequiredViewAsType(source, R.id.llEmptyList, "field 'llEmptyList'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        CallHistoryFragment target = this.target;
        // unbind may run only once per binding; clearing target makes a second call throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.llEmptyList = null;
    }
}
