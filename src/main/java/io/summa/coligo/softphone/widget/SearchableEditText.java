/*
 * A search field that shows a clear icon in its left or right compound-drawable slot only while it
 * has focus. Tapping that icon empties the text, drops focus, hides the keyboard and tells the
 * listener. The view registers itself with the superclass as its own touch and focus listener.
 * Listeners set from outside are stored and called after its own handling. initIcon re-reads the
 * icon whenever the location or the compound drawables change.
 */
package io.summa.coligo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import io.summa.coligo.softphone.R;

public class SearchableEditText extends AppCompatEditText implements View.OnTouchListener, View.OnFocusChangeListener, TextWatcher {

    /**
     * idx indexes the array from getCompoundDrawables, which is ordered left, top, right, bottom,
     * so 0 is left and 2 is right.
     */
    public enum Location {
        LEFT(0), RIGHT(2);

        final int idx;

        private Location(int idx) {
            this.idx = idx;
        }
    }

    /**
     * These hold listeners set from outside, because the superclass slots are taken by this view
     * in init.
     */
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;
    private SearchableListener listener;

    private Location iconLocation = Location.RIGHT;
    /**
     * The icon shown while focused: the compound drawable declared at iconLocation, or ic_clear if
     * that slot is empty.
     */
    private Drawable clearIcon;

    public SearchableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setListener(final SearchableListener listener) {
        this.listener = listener;
    }

    public void setIconLocation(final Location layout) {
        this.iconLocation = layout;
        initIcon();
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener touchListener) {
        // Stored rather than registered, so this view stays the real touch listener and forwards
        // to the stored one only for touches outside the icon.
        this.touchListener = touchListener;
    }

    @Override
    public void setOnFocusChangeListener(final View.OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        if (listener != null) {
            listener.onTextChanged(s);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The icon is attached only while focused, so taps on its area clear the text only then.
        final Drawable icon = getDisplayedDrawable();
        if (icon != null) {
            final int evX = (int) event.getX();
            final int evY = (int) event.getY();
            // Horizontal bounds of the touch area covering the clear icon
            final int left = iconLocation == Location.LEFT ? 0 : getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
            final int right = iconLocation == Location.LEFT ? getPaddingLeft() + clearIcon.getIntrinsicWidth() : getWidth();
            boolean innerEvent = evX >= left && evX <= right && evY >= 0 && evY <= getBottom() - getTop();
            if (innerEvent) {
                // Only ACTION_UP clears the text. Down and move events inside the area are still
                // consumed, so the EditText does not move its cursor there.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    // clearFocus leads to onFocusChange(false), which hides the icon again and
                    // centres the text.
                    clearFocus();
                    closeSoftInput(this, getContext());
                    if (listener != null) {
                        listener.onClearText();
                    }
                }
                return true;
            }
        }
        // Returning false here lets the EditText handle the touch as usual.
        return touchListener != null && touchListener.onTouch(v, event);
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        setClearIconVisible(hasFocus);

        if (!hasFocus) {
            // An unfocused field shows its text centred. A focused one aligns the text to the
            // start.
            setGravity(Gravity.CENTER);
            closeSoftInput(this, getContext());
        } else {
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }

        if (listener != null) {
            listener.onFocusChanged(hasFocus);
        }
    }

    @Override
    public void setCompoundDrawables(@Nullable final Drawable start, @Nullable final Drawable top, @Nullable final Drawable end, @Nullable final Drawable bottom) {
        super.setCompoundDrawables(start, top, end, bottom);
        // Re-reading keeps clearIcon in step with a drawable placed by callers.
        initIcon();
    }

    private void init() {
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        initIcon();
        setClearIconVisible(false);
    }

    private void initIcon() {
        clearIcon = null;
        // iconLocation is null if this runs from the superclass constructor, before field
        // initializers have run.
        if (iconLocation != null) {
            clearIcon = getCompoundDrawables()[iconLocation.idx];
        }
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.ic_clear);
        }
        // setCompoundDrawables draws with the drawable's existing bounds, so the bounds are set to
        // its intrinsic size here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // Example: padding 8 top and 8 bottom with a 24 px icon needs a height of at least 40.
        final int minHeight = getPaddingTop() + clearIcon.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < minHeight) {
            setMinimumHeight(minHeight);
        }
    }

    private Drawable getDisplayedDrawable() {
        // Returns what is currently attached, not clearIcon, so the result is null while the icon
        // is hidden.
        return iconLocation != null ? getCompoundDrawables()[iconLocation.idx] : null;
    }

    protected void setClearIconVisible(final boolean visible) {
        final Drawable[] cd = getCompoundDrawables();
        // The drawables are replaced only when the visibility actually changes.
        if (visible != (getDisplayedDrawable() != null)) {
            final Drawable icon = visible ? clearIcon : null;
            // This calls the superclass directly so that initIcon is not run again. Only the slot
            // at iconLocation changes; the other three are copied from cd.
            super.setCompoundDrawables(iconLocation == Location.LEFT ? icon : cd[0], cd[1], iconLocation == Location.RIGHT ? icon : cd[2], cd[3]);
        }
    }

    public void closeSoftInput(final View v, final Context context) {
        if (v != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    @Override
    public int getAutofillType() {
        // Keeps autofill from offering values for this search field.
        return View.AUTOFILL_TYPE_NONE;
    }

    public interface SearchableListener {
        void onTextChanged(CharSequence text);

        void onClearText();

        void onFocusChanged(boolean hasFocus);
    }
}
