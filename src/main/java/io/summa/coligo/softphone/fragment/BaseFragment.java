/*
 * Gives fragments a base that looks up the shared Grid through GridProvider on every getGrid call,
 * with helpers to pick a current call and to check whether the host activity is going away.
 */
package io.summa.coligo.softphone.fragment;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.summa.coligo.grid.Grid;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.model.Call;
import io.summa.coligo.softphone.utils.FragmentVisibilityListener;

import java.util.List;

@SuppressWarnings("ALL")
public class BaseFragment extends Fragment implements IBaseFragment, FragmentVisibilityListener {

    @Override
    public Grid getGrid() {
        return GridProvider.INSTANCE.obtain(getContext());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Nullable
    protected Call getActiveCall() {
        List<Call> activeCalls = getGrid().getCallManager().getActiveCalls();
        if (activeCalls != null && !activeCalls.isEmpty()) {
            // Only the first call in the list is returned; a null or empty list gives null.
            return activeCalls.get(0);
        }
        return null;
    }

    @Nullable
    protected Call getInactiveCall() {
        List<Call> inactiveCalls = getGrid().getCallManager().getInactiveCalls();
        if (inactiveCalls != null && !inactiveCalls.isEmpty()) {
            return inactiveCalls.get(0);
        }
        return null;
    }

    protected boolean isActivityFinishing() {
        // A detached fragment has no activity and counts as finishing, so callers can use this one
        // check before touching the activity.
        if (getActivity() == null) {
            return true;
        }
        return getActivity().isFinishing();
    }
}
