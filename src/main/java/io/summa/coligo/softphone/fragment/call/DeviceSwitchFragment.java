/*
 * Shows a panel of three buttons for moving the current call to a desk phone, a desktop or a
 * mobile device. When the view is created every button starts disabled, and a button is enabled
 * only if the call manager's device list holds a device of the matching type: "fixed", "softphone"
 * or "mobile". A click looks up a device of that type again and asks the call manager to switch
 * the call to it, then shows a success or error toast on the UI thread. The hosting activity must
 * implement DeviceSwitchCallback, which receives the back-to-call click.
 */
package io.summa.coligo.softphone.fragment.call;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import io.summa.coligo.grid.base.Callback;
import io.summa.coligo.grid.model.alerter.AlerterDevice;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.BaseFragment;
import io.summa.coligo.softphone.fragment.call.callback.DeviceSwitchCallback;

import java.util.Map;

public class DeviceSwitchFragment extends BaseFragment {

    public static final String TAG = DeviceSwitchFragment.class.getSimpleName();

    @BindView(R.id.btnBackToCall)
    Button mBtnBackToCall;

    @BindView(R.id.btnDeskohone)
    ImageButton mBtnDeskphone;

    @BindView(R.id.btnMobile)
    ImageButton mBtnMobile;

    @BindView(R.id.btnDesktop)
    ImageButton mBtnDesktop;

    /**
     * Hosting activity, set in onAttach and cleared in onDetach; handlers check it for null, so
     * clicks after detach are dropped.
     */
    DeviceSwitchCallback mCallback;

    private Unbinder mUnbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the callback, this fails at once with a
            // ClassCastException naming the context, so the fragment cannot attach to an
            // unsuitable activity.
            mCallback = (DeviceSwitchCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
            throw new ClassCastException(context.toString()
                    + " must implement DeviceSwitchCallback");
        }
    }

    @Override
    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.call_panel_device_switch, container, false);
        mUnbinder = ButterKnife.bind(this, rootView);
        // All three start disabled so that a device type missing from the list leaves its button
        // unclickable; initDevices then enables the ones present.
        mBtnDeskphone.setEnabled(false);
        mBtnDesktop.setEnabled(false);
        mBtnMobile.setEnabled(false);
        initDevices();
        return rootView;
    }

    public static DeviceSwitchFragment newInstance() {
        return new DeviceSwitchFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when onCreateView has not bound this fragment's views.
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @OnClick(R.id.btnBackToCall)
    public void onBackToCall() {
        if (mCallback != null) {
            mCallback.onBackToCallClicked();
        }
    }

    @OnClick(R.id.btnDeskohone)
    public void onDeskphoneClicked() {
        // "fixed" is the type that enables this button in initDevices; the desktop and mobile
        // buttons pair with "softphone" and "mobile" in the same way.
        onDeviceSwitchSelected("fixed");
    }

    @OnClick(R.id.btnDesktop)
    public void onDesktopClicked() {
        onDeviceSwitchSelected("softphone");
    }

    @OnClick(R.id.btnMobile)
    public void onMobileClicked() {
        onDeviceSwitchSelected("mobile");
    }

    private void initDevices() {
        // Several devices of one type simply enable the same button again; an empty list leaves
        // all three disabled.
        for (Map.Entry<String, AlerterDevice> entry : getGrid().getCallManager().getDevicesList().entrySet()) {
            // Device types other than these three leave their button unchanged.
            switch (entry.getValue().getType()) {
                case "fixed":
                    mBtnDeskphone.setEnabled(true);
                    break;
                case "softphone":
                    mBtnDesktop.setEnabled(true);
                    break;
                case "mobile":
                    mBtnMobile.setEnabled(true);
                    break;
            }
        }
    }

    private void onDeviceSwitchSelected(String type) {
        Log.d(TAG, "onDeviceSwitchSelected() called with: type = [" + type + "]");
        AlerterDevice alerterDevice = null;
        // Scans the whole list without stopping, so when several devices share the type, the last
        // match in the map's iteration order is chosen. For example, with two "mobile" entries,
        // whichever the loop reaches second is used.
        for (Map.Entry<String, AlerterDevice> entry : getGrid().getCallManager().getDevicesList().entrySet()) {
            if (entry.getValue().getType().equals(type)) {
                alerterDevice = entry.getValue();
            }
        }
        // Reached when no device of this type is in the list at click time; nothing is switched
        // and no toast is shown.
        if (alerterDevice == null) {
            Log.d(TAG, "onDeviceSwitchSelected() called with: type = [" + type + "], device not found.");
            return;
        }
        getGrid().getCallManager().switchCallToDevice(alerterDevice, new Callback() {
            @Override
            public void onSuccess() {
                // The result may arrive after the fragment has left its activity or while that
                // activity is finishing; in either case no toast is shown.
                if(getActivity() == null){
                    return;
                }
                if (isActivityFinishing()) {
                    return;
                }
                // The toast is posted to the UI thread, whichever thread delivered the result.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.call_device_switch_success,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError() {
                if(getActivity() == null){
                    return;
                }
                if (isActivityFinishing()) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.call_device_switch_error,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
