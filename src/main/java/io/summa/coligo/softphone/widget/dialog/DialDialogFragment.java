/*
 * Shows a dialog that lists a contact's phone numbers as radio buttons and passes the chosen
 * PhoneWrapper to a callback. newInstance puts the list and the title in the arguments and stores
 * the callback in a static field. onAttach reads the arguments back. onCreateView adds the content
 * layout to the base dialog's wrapper and builds one radio button per number, with the first one
 * checked. OK passes on the number whose index equals the checked button's id and then dismisses;
 * Cancel only dismisses.
 */
package io.summa.coligo.softphone.widget.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.adapter.roster.PhoneWrapper;

import java.util.ArrayList;

public class DialDialogFragment extends GridDialogFragment implements View.OnClickListener {
    public static final String BUNDLE_KEY_PHONES = "bundle_key_phones";
    public static final String BUNDLE_KEY_TITLE = "bundle_key_title";

    ArrayList<PhoneWrapper> phones;
    String title;

    Button mBtnCancel;
    Button mBtnOk;
    TextView mTitle;
    RadioGroup mRadioGroup;
    /**
     * Static, so every instance shares it and each newInstance call replaces it. It is not in the
     * arguments bundle, so the arguments do not restore it.
     */
    static OnItemSelectedActionListener listener;

    public interface OnItemSelectedActionListener {
        void onItemSelectedAction(PhoneWrapper selectedPhone);
    }

    public static DialDialogFragment newInstance(ArrayList<PhoneWrapper> phones, String title, OnItemSelectedActionListener callback) {
        DialDialogFragment dialDialogFragment = new DialDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(BUNDLE_KEY_PHONES, phones);
        args.putString(BUNDLE_KEY_TITLE, title);
        dialDialogFragment.setArguments(args);
        listener = callback;

        return dialDialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            phones = bundle.getParcelableArrayList(BUNDLE_KEY_PHONES);
            title = bundle.getString(BUNDLE_KEY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view comes from GridDialogFragment; if that is null, nothing is built and null
        // is returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            inflate(view, container);
            mTitle = view.findViewById(R.id.tvDialogTitle);
            mRadioGroup = view.findViewById(R.id.rgOptions);
            mBtnCancel = view.findViewById(R.id.btnCancel);
            mBtnOk = view.findViewById(R.id.btnOK);

            mBtnCancel.setOnClickListener(DialDialogFragment.this);
            mBtnOk.setOnClickListener(this);

            setUpNumbersAndTitle();
        }
        return view;
    }

    /**
     * Adds the dialog_fragment_roster_dial content inside the base view's llDialogWrapper.
     */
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
                // With a null or empty list, OK only dismisses. A checked id of -1 means nothing
                // is selected: a toast is shown and the dialog is still dismissed below. Button
                // ids equal list indices, so a checked id of 2 selects phones.get(2).
                if (phones != null && !phones.isEmpty()) {

                    int selectedRadioButtonId = mRadioGroup.getCheckedRadioButtonId();
                    if (selectedRadioButtonId == -1) {
                        Toast.makeText(getContext(), R.string.dial_dialog_number_not_selected_toast_message, Toast.LENGTH_LONG).show();
                    } else if (listener != null) {
                        listener.onItemSelectedAction(phones.get(selectedRadioButtonId));
                    }
                }
                dismiss();
                break;
        }
    }

    private void setUpNumbersAndTitle() {
        // Each button's id is set to its list index so that the checked id can index phones
        // directly. For example, three numbers give ids 0, 1 and 2, with 0 checked first. phones
        // must not be null here; it comes from the arguments read in onAttach.
        for (int i = 0; i < phones.size(); i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(i);
            button.setTextColor(getResources().getColor(R.color.white_two));
            button.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.seafoam_blue)));
            HeapInternal.suppress_android_widget_TextView_setText(button, phones.get(i).toString());
            if (i == 0) {
                button.setChecked(true);
            }
            mRadioGroup.addView(button);
        }
        HeapInternal.suppress_android_widget_TextView_setText(mTitle, title);
    }


}
