/*
 * Dial pad key with a main label and, when an attribute enables it, a secondary label. init reads
 * the three db attributes, inflates either the two-label or the single-label layout into this view
 * and fills in the labels. The color setters act on whichever labels exist. The view is its own
 * click listener, and that listener only reports the click to HeapInternal.
 */
package io.summa.coligo.softphone.widget.dialer;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.softphone.R;

/**
 * Dial pad button showing a main text and an optional secondary text.
 */
public class DialerButton extends ConstraintLayout implements View.OnClickListener {

    TextView title;
    TextView supportText;

    boolean secondaryAvailable;
    CharSequence mainText;
    CharSequence secondaryText;

    public DialerButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public DialerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public DialerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }


    void init(Context context, AttributeSet attrs, int defStyleAttr) {
        String namespace = "http://schemas.android.com/apk/res-auto";
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DialerButton);
        // Values are read as raw strings from the app namespace, so a resource reference is not
        // resolved. With no attributes both texts stay null and the single-label layout is used.
        if (attrs != null) {
            mainText = attrs.getAttributeValue(namespace, "dbMainText");
            secondaryText = attrs.getAttributeValue(namespace, "dbSecondaryText");
            secondaryAvailable = attrs.getAttributeBooleanValue(namespace, "dbSecondaryTextAvailable", false);
        }
        typedArray.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);

        if (inflater != null) {
            View layout;
            if (secondaryAvailable) {
                // Inflating with attachToRoot set to true adds the layout as children and returns
                // this view, so the lookups below search this view's children.
                layout = inflater.inflate(R.layout.dialpad_button, this, true);
            } else {
                layout = inflater.inflate(R.layout.dialpad_button_single, this, true);
            }
            title = layout.findViewById(R.id.dialpadNumber);
            // A null or empty main text leaves the title blank.
            if (TextUtils.isEmpty(mainText)) {
                HeapInternal.suppress_android_widget_TextView_setText(title, "");
            } else {
                HeapInternal.suppress_android_widget_TextView_setText(title, mainText.toString());
            }
            if (secondaryAvailable) {
                // supportText is looked up only for the two-label layout and stays null otherwise.
                supportText = layout.findViewById(R.id.dialpadSubtext);
                if (!TextUtils.isEmpty(secondaryText)) {
                    HeapInternal.suppress_android_widget_TextView_setText(supportText, secondaryText.toString());
                } else {
                    HeapInternal.suppress_android_widget_TextView_setText(supportText, "");
                }
            }
        }
        // Setting a listener also makes the view clickable; a listener that a caller sets later
        // replaces this one.
        setOnClickListener(this);
    }

    public void setTitleTextColor(int color) {
        if (title != null) title.setTextColor(color);
    }

    public void setSupportTextColor(int color) {
        // Does nothing when the secondary label is disabled, because supportText is then null.
        if (supportText != null) supportText.setTextColor(color);

    }


    @Override
    public void onClick(View v) {
        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
    }
}
