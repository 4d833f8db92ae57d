/*
 * Builds the redial panel from a number passed in the arguments bundle and wires two image buttons
 * to onRedial and onClose. Redial outcomes go to the host activity through the callback captured
 * in onAttach. onRedial asks the call manager for a call only when the number is non-empty, then
 * passes true or false to the host. onClose finishes the activity unless it is already finishing.
 * Listeners and view references are released in onDestroyView, and the callback is released in
 * onDetach.
 */
package io.summa.coligo.softphone.fragment.call;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.BaseFragment;
import io.summa.coligo.softphone.fragment.call.callback.RedialCallback;

/**
 * Shown in the bottom half of the call screen after the other side was busy. It offers to call the
 * same number again, or to close the screen at once. The host must implement RedialCallback and
 * is told whether the new call could be started.
 */
public class RedialFragment extends BaseFragment {

    public static final String TAG = RedialFragment.class.getSimpleName();

    /**
     * Key under which newInstance stores the number, which onCreateView reads back.
     */
    public static final String ARGS_NUMBER = "number";

    private String number;

    private ImageButton mIbRedial;

    private ImageButton mIbEndCall;

    private RedialCallback mCallback;

    /**
     * The number goes through the arguments bundle, so the platform can restore it when it
     * recreates the fragment.
     */
    public static RedialFragment newInstance(String number) {
        RedialFragment redialFragment = new RedialFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_NUMBER, number);
        redialFragment.setArguments(args);
        return redialFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity is the context, so it must implement RedialCallback; otherwise
            // attach fails with a message naming the interface.
            mCallback = (RedialCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString() + " must implement RedialCallback");
        }
    }

    @Override
    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            final ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_panel_redial, container, false);
        // Without arguments there is no number to redial, so creating the view fails; the fragment
        // is meant to come from newInstance.
        if (getArguments() == null) {
            throw new IllegalStateException("RedialFragment has no arguments passed. Throw.");
        }
        // Can still be null or empty if newInstance was given such a value; onRedial then reports
        // failure without placing a call.
        number = getArguments().getString(ARGS_NUMBER);

        mIbRedial = view.findViewById(R.id.ibRedial);
        mIbEndCall = view.findViewById(R.id.ibEndCall);
        mIbRedial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRedial();
            }
        });
        mIbEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listeners stops taps on a detached view from reaching this fragment.
        if (mIbRedial != null) {
            mIbRedial.setOnClickListener(null);
            mIbRedial = null;
        }
        if (mIbEndCall != null) {
            mIbEndCall.setOnClickListener(null);
            mIbEndCall = null;
        }
    }

    /**
     * Calls the number again. A second tap is blocked until the host has swapped the panel.
     */
    void onRedial() {
        Log.d(TAG, "onRedial() called, number = [" + number + "]");
        mIbRedial.setEnabled(false);
        // TextUtils.isEmpty is true for null or zero-length text, and the short-circuit keeps the
        // call manager out of it when there is no number, leaving started false.
        final boolean started = !TextUtils.isEmpty(number)
                && getGrid().getCallManager().call(number);
        // The host hears the result even on failure and decides what to show; after onDetach
        // nothing is reported.
        if (mCallback != null) {
            mCallback.onRedialClicked(started);
        }
    }

    void onClose() {
        // Skipped when the activity is already finishing, so finish is not called a second time.
        if (!isActivityFinishing()) {
            getActivity().finish();
        }
    }
}
