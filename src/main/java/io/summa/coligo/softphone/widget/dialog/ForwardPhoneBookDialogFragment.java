/*
 * Lets the user pick one of several numbers, given as plain strings, and passes the choice to a
 * PhoneBookForwardProviderCallback for forwarding. newInstance stores the callback in a static
 * field and puts the list in the arguments. onCreateView reads the list back, adds the roster dial
 * content to the base dialog's wrapper and adds one radio button per number, with the first one
 * checked. OK passes the string at the checked index to the callback; Cancel dismisses.
 */
package io.summa.coligo.softphone.widget.dialog;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.fragment.call.callback.PhoneBookForwardProviderCallback;

import java.util.ArrayList;

public class ForwardPhoneBookDialogFragment extends GridDialogFragment implements View.OnClickListener {
    public static final String BUNDLE_KEY_PHONES = "bundle_key_phones";

    private ArrayList<String> phones;

    private Button mBtnCancel;
    private Button mBtnOk;
    private RadioGroup mRadioGroup;
    /**
     * Static, so each newInstance call replaces it for all instances. It is held outside the
     * arguments bundle.
     */
    private static PhoneBookForwardProviderCallback mPhoneBookForwardProviderCallback;

    public static ForwardPhoneBookDialogFragment newInstance(ArrayList<String> phones, PhoneBookForwardProviderCallback callback) {
        mPhoneBookForwardProviderCallback = callback;
        ForwardPhoneBookDialogFragment dialDialogFragment = new ForwardPhoneBookDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(BUNDLE_KEY_PHONES, phones);
        dialDialogFragment.setArguments(args);

        return dialDialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // The list is read here, not in onAttach, from the arguments that newInstance set.
            phones = getArguments().getStringArrayList(BUNDLE_KEY_PHONES);
            inflate(view, container);
            mRadioGroup = view.findViewById(R.id.rgOptions);
            mBtnCancel = view.findViewById(R.id.btnCancel);
            mBtnOk = view.findViewById(R.id.btnOK);

            mBtnCancel.setOnClickListener(ForwardPhoneBookDialogFragment.this);
            mBtnOk.setOnClickListener(this);

            setUpNumbers();
        }
        return view;
    }

    private void inflate(View view, ViewGroup container) {
        LinearLayout wrapper = view.findViewById(R.id.llDialogWrapper);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_fragment_roster_dial, container);
        wrapper.addView(contentView);
    }

    @Override
    public void onClick(View v) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnOK:
                forwardCall();
                break;
        }
    }

    /**
     * Unlike DialDialogFragment, this dialog stays open when nothing is checked (only a toast is
     * shown) and when no callback is set. It closes after a forward is passed on, and closes at
     * once when the list is null or empty.
     */
    private void forwardCall() {
        if (phones != null && !phones.isEmpty()) {

            int selectedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
            if (selectedRadioButtonId == -1) {
                Toast.makeText(getContext(), R.string.dial_dialog_number_not_selected_toast_message, Toast.LENGTH_LONG).show();
                return;
            } else {
                if (mPhoneBookForwardProviderCallback != null) {
                    mPhoneBookForwardProviderCallback.phoneBookForwardSelection(phones.get(selectedRadioButtonId));
                    dismiss();
                }
            }
        } else {
            dismiss();
        }
    }

    private void setUpNumbers() {
        // Ids equal list indices so forwardCall can use the checked id as an index; for example,
        // the third number gets id 2.
        for (int i = 0; i < phones.size(); i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i);
            button.setTextColor(getResources().getColor(R.color.white_two));
            button.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.seafoam_blue)));
            HeapInternal.suppress_android_widget_TextView_setText(button, phones.get(i));
            if (i == 0) {
                button.setChecked(true);
            }
            mRadioGroup.addView(button);
        }
    }
}
