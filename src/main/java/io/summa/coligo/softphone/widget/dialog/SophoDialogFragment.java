/*
 * A dialog fragment that shows a title and body text with OK and Cancel buttons, both of which
 * only dismiss it. newInstance stores the two strings in the fragment's arguments, onAttach reads
 * them back into fields, and onCreateView takes the parent's view, adds this dialog's layout into
 * it, binds the views, wires the buttons and copies the stored strings into the text views. The
 * Fragment lifecycle runs onAttach before onCreateView, so the texts are already loaded when the
 * views are filled.
 */
package io.summa.coligo.softphone.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.softphone.R;

public class SophoDialogFragment extends GridDialogFragment implements View.OnClickListener {

    public static final String BUNDLE_KEY_TITLE = "bundle_key_title";
    public static final String BUNDLE_KEY_CONTENT = "bundle_key_content";

    TextView mTitle;
    TextView mContent;
    Button mBtnOk;
    Button mBtnCancel;
    LinearLayout mLinearGroup;
    String title;
    String content;

    /**
     * The strings go into the arguments bundle rather than fields, so the system keeps them when
     * it recreates the fragment and onAttach can read them again.
     */
    public static SophoDialogFragment newInstance(String title, String content) {
        SophoDialogFragment fragment = new SophoDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        // With no arguments, title and content stay null and are passed to the text views as null.
        if (args != null) {
            title = args.getString(BUNDLE_KEY_TITLE);
            content = args.getString(BUNDLE_KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // When the parent builds no view, nothing is bound and null is returned, so the view
        // fields stay unset.
        if (view != null) {
            inflate(view, container);
            mTitle = view.findViewById(R.id.tvDialogTitle);
            mContent = view.findViewById(R.id.tvDialogContent);
            mLinearGroup = view.findViewById(R.id.llContainer);
            mBtnCancel = view.findViewById(R.id.btnCancel);
            mBtnOk = view.findViewById(R.id.btnOK);
            mBtnCancel.setOnClickListener(this);
            mBtnOk.setOnClickListener(this);
            setUpTexts();
        }
        return view;
    }

    /**
     * Adds this dialog's layout into the parent's llDialogWrapper; it runs before the lookups in
     * onCreateView so views from the added layout can be found.
     */
    private void inflate(View view, ViewGroup container) {
        ((LinearLayout) (view.findViewById(R.id.llDialogWrapper)))
                .addView(getLayoutInflater().inflate(R.layout.dialog_fragment_sopho, container));
    }

    @Override
    public void onClick(View v) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
        // Both buttons only dismiss the dialog; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnOK:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Must run after the views are bound in onCreateView and the strings are read in onAttach.
     */
    private void setUpTexts() {
        HeapInternal.suppress_android_widget_TextView_setText(mTitle, title);
        HeapInternal.suppress_android_widget_TextView_setText(mContent, content);
    }
}
