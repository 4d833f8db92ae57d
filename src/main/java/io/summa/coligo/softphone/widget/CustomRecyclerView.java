/*
 * Shows an optional empty-state view in place of the list whenever the adapter has no items, and
 * closes the soft keyboard when the list is touched. setAdapter moves one shared data observer
 * from the old adapter to the new one. That observer calls checkIfEmpty after each change
 * notification, so exactly one of the list or the empty view stays visible.
 */
package io.summa.coligo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.summa.coligo.softphone.utils.KeyboardUtils;

public class CustomRecyclerView extends RecyclerView implements View.OnTouchListener {

    /**
     * Shown instead of the list when the adapter is empty; while null, visibility is never
     * toggled.
     */
    private View emptyView;

    public CustomRecyclerView(Context context) {
        super(context);
        init();
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        setOnTouchListener(this);
    }

    @Override
    public void setAdapter(Adapter adapter) {

        // Unregistering from the previous adapter first stops it from calling back into this view
        // after it is replaced.
        Adapter oldAdapter = getAdapter();

        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        // Runs once immediately so visibility matches the new adapter's current count; for
        // example, 0 items shows the empty view.
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        // Does not re-check visibility, so set it before setAdapter or call checkIfEmpty
        // afterwards.
        this.emptyView = emptyView;
    }

    public void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    private AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            checkIfEmpty();
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        KeyboardUtils.closeSoftInput(v, getContext());
        // Returning false lets the event continue to normal touch and scroll handling.
        return false;
    }
}
