/*
 * Phone-number field for a dial pad: it takes phone input on a single line, suppresses the soft
 * keyboard and keeps its cursor hidden unless the user has placed it inside the text. Input
 * arrives through append, onClickBackspace and onLongClickBackspace rather than through typing.
 * The view must live in an AppCompatDialerActivity, because init registers a lifecycle callback
 * there. When the activity is destroyed, that callback removes the text watcher that hides the
 * cursor.
 */
package io.summa.coligo.softphone.widget.dialer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.softphone.activity.IActivityLifecycleCallback;

/**
 * Basic custom view dialer edit text
 * with default features as
 * disabled soft keyboard,
 * fixed input type
 * ...etc
 */
public class AppCompatDialerEditText extends AppCompatEditText {
    public static final String TAG = "AppCompatDialerEditText";

    AppCompatDialerActivity parent;
    private final IActivityLifecycleCallback mActivityLifecycleCallback = new IActivityLifecycleCallback() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityDestroy(Activity activity) {
            AppCompatDialerEditText.this.removeTextChangedListener(mTextWatcher);
        }
    };
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
            // A tap shows the cursor only when there is text to place it in; an empty field keeps
            // it hidden.
            if (!isEditTextEmpty()) {
                setCursorVisible(true);
            }

        }
    };

    View.OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            setCursorVisible(true);
            // Returns false so the long click is not consumed and the text view's default
            // long-press handling still runs.
            return false;
        }
    };
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(TAG, "onTextChanged() called with: s = [" + s + "]," +
                    " start = [" + start + "], before = [" + before + "], count = [" + count + "]");
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Hides the cursor when the field becomes empty or the caret sits at the end. For
            // example, text 123 with selection 3..3 hides it, while a caret at 1 leaves the cursor
            // as it was.
            if (isEditTextEmpty()) {
                setCursorVisible(false);
            } else if (isCursorAtTheEnd()) {
                setCursorVisible(false);
            }
        }
    };

    public AppCompatDialerEditText(Context context) {
        super(context);
        init();
    }

    public AppCompatDialerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppCompatDialerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        setSingleLine();
        setCursorVisible(false);
        setFocusable(true);
        setFocusableInTouchMode(true);

        setOnClickListener(mOnClickListener);
        setOnLongClickListener(mOnLongClickListener);
        // Attaches mTextWatcher through the HeapInternal wrapper around addTextChangedListener;
        // the lifecycle callback removes it on destroy.
        HeapInternal.instrument_android_widget_TextView_addTextChangedListener(this, mTextWatcher);
        disableSoftInput();
        Context context = getContext();
        // Only the activity itself passes this check. A ContextThemeWrapper or other wrapper
        // around it fails and throws, except in the layout editor, where isInEditMode is true.
        if (context instanceof AppCompatDialerActivity) {
            parent = (AppCompatDialerActivity) context;
            parent.registerActivityLifecycleCallback(mActivityLifecycleCallback);
        } else {
            if (!isInEditMode()) {
                throw new IllegalArgumentException("Parent activity must extend: " + AppCompatDialerActivity.class.getSimpleName());
            }
        }
    }

    /**
     * Keeps the soft keyboard from showing for this view.
     */
    void disableSoftInput() {
        Log.d(TAG, "disableSoftInput() called");
        // setShowSoftInputOnFocus exists from API 21; older versions make the text selectable
        // instead.
        if (Build.VERSION.SDK_INT >= 21) {
            setShowSoftInputOnFocus(false);
        } else {
            setTextIsSelectable(true);
        }
    }

    boolean isEditTextEmpty() {
        return length() == 0;
    }

    boolean isCursorAtTheEnd() {
        // True only with no selected range and the caret after the last character: for length 4,
        // selection 4..4 gives true and 2..4 gives false.
        return length() == getSelectionStart() && length() == getSelectionEnd();
    }

    public void append(String text) {
        // Inserts at the selection start rather than at the end, and any selected text stays in
        // place instead of being replaced. A String argument resolves to this overload, while
        // other CharSequence values go to TextView.append.
        getText().insert(getSelectionStart(), text);
    }

    public void onClickBackspace() {
        String text = getText().toString().trim();
        // Text made only of whitespace counts as empty and is left untouched.
        if (TextUtils.isEmpty(text)) return;
        int currentCursor = getText().length();

        // Without focus the caret is ignored and the last character is deleted. With focus the
        // character before the selection start is deleted, so 1234 with the caret at 2 becomes
        // 134.
        if (hasFocus()) {
            if (getSelectionStart() == 0) {
                Log.d(TAG, "Cursor is visible and at position 0!");
                return;
            }
            currentCursor = getSelectionStart();
        }

        getText().delete(currentCursor - 1, currentCursor);
    }

    public void onLongClickBackspace() {
        String text = getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        getText().clear();
    }

    public void setLongerText(String number) {
        HeapInternal.suppress_android_widget_TextView_setText(this, number);
        // Puts the caret after the new text so that the next append or backspace acts at its end.
        setSelection(number.length());
    }
    @Override
    public int getAutofillType() {
        return View.AUTOFILL_TYPE_NONE;
    }
}
