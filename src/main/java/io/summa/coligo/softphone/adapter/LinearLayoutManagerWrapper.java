package io.summa.coligo.softphone.adapter;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager for lists whose data is changed by SDK threads between the adapter's
 * notifications. A layout pass that finds the adapter out of step with its last notification is
 * logged and skipped instead of crashing; the next notification lays the list out again.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    private final String tag = LinearLayoutManagerWrapper.class.getSimpleName();

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(tag, "onLayoutChildren: inconsistent adapter data", e);
        }
    }

    /**
     * Predictive animations replay the previous layout, which is what fails when the data has
     * already moved on.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
