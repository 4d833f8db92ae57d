/*
 * Edit text that shows a clear icon in one compound-drawable slot, the right one by default, and
 * swaps it for an alert icon while showAlert is set. It installs itself as its own touch and focus
 * listener and keeps any listener set from outside in a field. onTouch and onFocusChange do their
 * own work first and then forward to that listener. Focus changes decide whether the icon is
 * shown, and a tap on the icon area clears the text. Text watchers are recorded so that
 * clearTextChangedListeners can detach them all at once.
 */
package io.summa.coligo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.softphone.R;

import java.util.ArrayList;

public class UserProfileEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener {

    private Drawable clearDrawable;
    private Drawable alertDrawable;
    /**
     * Slot whose compound drawable is read and replaced, and no code here changes it after
     * initialization. While the superclass constructor runs it is still null, because field
     * initializers run only after super() returns, so the null checks below fall back to the
     * default icons.
     */
    private SearchableEditText.Location loc = SearchableEditText.Location.RIGHT;
    /**
     * Listeners set from outside are kept here because the overridden setters no longer pass them
     * to View; onTouch and onFocusChange call them after their own handling.
     */
    private OnTouchListener onTouchListener;
    private OnFocusChangeListener onFocusChangeListener;
    private boolean showAlert;
    private ArrayList<TextWatcher> mTextChangeListeners = null;

    public UserProfileEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Hit testing happens only while an icon is shown; when setClearIconVisible has hidden it
        // the slot is null and every event goes to the outside listener.
        final Drawable displayedDrawable = getDisplayedDrawable();
        final boolean noDrawable = displayedDrawable == null;
        if (!noDrawable) {
            // Despite its name, this holds the x of the touch relative to the view.
            final int leftEdgeOfRightDrawable = (int) motionEvent.getX();
            final int rightEdgeOfRightDrawable = loc == SearchableEditText.Location.LEFT ? getPaddingLeft()
                    + clearDrawable.getIntrinsicWidth() : getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth();

            // The hit band runs from the inner edge of the icon to the outer edge of the view and
            // uses the clear icon's width for either icon. For RIGHT, a width of 500, right
            // padding of 20 and an icon 48 wide give x from 432 to 500; for LEFT, a left padding
            // of 20 gives 0 to 68.
            final int leftEdgeOfRightDrawableBis = loc == SearchableEditText.Location.LEFT ? 0 : rightEdgeOfRightDrawable;
            final int rightEdgeOfRightDrawableBis = loc == SearchableEditText.Location.LEFT ? getPaddingLeft() + clearDrawable.getIntrinsicWidth() : getWidth();

            final boolean xTap = leftEdgeOfRightDrawableBis <= leftEdgeOfRightDrawable
                    && leftEdgeOfRightDrawable <= rightEdgeOfRightDrawableBis;

            final int y = (int) motionEvent.getY();

            // Any y from 0 to the view height counts, so the band covers the full height.
            final boolean yTap = 0 <= y && y <= (getBottom() - getTop());

            // Every event inside the band is consumed, so the outside listener never sees it; only
            // an ACTION_UP that lands in the band clears the text.
            if (xTap && yTap) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    HeapInternal.suppress_android_widget_TextView_setText(UserProfileEditText.this, "");
                }
                return true;
            }
        }
        return onTouchListener != null && onTouchListener.onTouch(view, motionEvent);
    }

    @Override
    public int getAutofillType() {
        // Marks the field as not autofillable.
        return View.AUTOFILL_TYPE_NONE;
    }
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // While the alert flag is on, the icon stays after focus leaves; setClearIconVisible still
        // hides it when the text is empty.
        setClearIconVisible(showAlert || hasFocus);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Reads the icons again after any drawable change from outside. setClearIconVisible calls
        // the superclass method to skip this step, because otherwise a hidden (null) slot would
        // reset both icons to their defaults.
        super.setCompoundDrawables(left, top, right, bottom);
        initIcon();
        initAlertIcon();
    }

    @Override
    public void setOnTouchListener(OnTouchListener pOnTouchListener) {
        onTouchListener = pOnTouchListener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener pOnFocusChangeListener) {
        onFocusChangeListener = pOnFocusChangeListener;
    }

    private void init() {
        // Registers with the superclass because the overridden setters only store the outside
        // listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        initIcon();
        initAlertIcon();

        // Starts hidden; the icon appears only after a focus change or a call to
        // setClearIconVisibility.
        setClearIconVisible(false);
    }

    private void initIcon() {
        clearDrawable = null;
        if (loc != null) {
            // A drawable already in the slot, for example one from layout attributes, becomes the
            // clear icon; an empty slot gives the ic_clear resource.
            clearDrawable = getCompoundDrawables()[loc.idx];
        }
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.ic_clear);
        }

        // setCompoundDrawables draws with whatever bounds a drawable already has, so they are set
        // to its intrinsic size here.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        // Raises the minimum height to fit the icon: padding of 8 + 8 and an icon 24 high give at
        // least 40.
        final int min = getPaddingTop() + clearDrawable.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < min) {
            setMinimumHeight(min);
        }
    }

    private void initAlertIcon() {
        alertDrawable = null;
        if (loc != null) {
            // Reads the same slot as initIcon, so a drawable set there serves as both the clear
            // and the alert icon; only an empty slot gives the separate error icon.
            alertDrawable = getCompoundDrawables()[loc.idx];
        }
        if (alertDrawable == null) {
            alertDrawable = getResources().getDrawable(R.drawable.ic_error_outline_24dp);
        }

        alertDrawable.setBounds(0, 0, alertDrawable.getIntrinsicWidth(), alertDrawable.getIntrinsicHeight());
        final int min = getPaddingTop() + alertDrawable.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < min) {
            setMinimumHeight(min);
        }
    }

    public void setAlertIcon() {
        // Only sets the flag; the shown icon changes at the next focus change or
        // setClearIconVisibility call.
        showAlert = true;
    }

    public void setDefaultIcon() {
        showAlert = false;
    }

    private Drawable getDisplayedDrawable() {
        return (loc != null) ? getCompoundDrawables()[loc.idx] : null;
    }

    public void setClearIconVisibility(boolean visible) {
        setClearIconVisible(visible);
    }

    void setClearIconVisible(boolean visible) {
        final Drawable[] compoundDrawables = getCompoundDrawables();
        Drawable displayed = null;
        // An icon is shown only for a visible request on non-empty text, otherwise the slot is set
        // to null; the other slots keep their current drawables.
        if (getText() != null && !TextUtils.isEmpty(getText().toString()) && visible) {
            displayed = showAlert ? alertDrawable : clearDrawable;
        }
        super.setCompoundDrawables(
                loc == SearchableEditText.Location.LEFT ? displayed : compoundDrawables[0], compoundDrawables[1],
                loc == SearchableEditText.Location.RIGHT ? displayed : compoundDrawables[2], compoundDrawables[3]);
    }

    public void closeSoftInput(View v, Context context) {
        if (v != null) {
            // Hides the keyboard for v's window through the given context rather than this view's;
            // a null v does nothing.
            final InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher pTextWatcher) {
        if (mTextChangeListeners == null) {
            mTextChangeListeners = new ArrayList<>();
        }
        // Each watcher is also recorded here, duplicates included, so that
        // clearTextChangedListeners can detach whatever was added through this method.
        mTextChangeListeners.add(pTextWatcher);
        super.addTextChangedListener(pTextWatcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher pTextWatcher) {
        if (mTextChangeListeners != null) {
            // Drops one recorded copy of the watcher; a watcher that was never recorded is still
            // passed on to the superclass.
            final int index = mTextChangeListeners.indexOf(pTextWatcher);
            if (index >= 0) {
                mTextChangeListeners.remove(index);
            }
        }
        super.removeTextChangedListener(pTextWatcher);
    }

    public void clearTextChangedListeners() {
        if (mTextChangeListeners != null) {
            for (TextWatcher watcher : mTextChangeListeners) {
                // Calls the superclass method so that this class's override does not remove from
                // the list while the loop iterates over it.
                super.removeTextChangedListener(watcher);
            }
            mTextChangeListeners.clear();
            mTextChangeListeners = null;
        }
    }
}
