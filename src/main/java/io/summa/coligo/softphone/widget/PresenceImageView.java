/*
 * Draws a colored ring around an image to show a presence state. The background must be a
 * GradientDrawable: its stroke sets the ring's width and color, and the view's padding insets the
 * image inside the ring. init supplies the sizes, either defaults of 4 dp padding and 3 dp stroke
 * or values from layout attributes. setPresence maps a presence string to a color resource for the
 * ring.
 */
package io.summa.coligo.softphone.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import io.summa.coligo.softphone.R;

public class PresenceImageView extends AppCompatImageView {

    Context mContext;
    /**
     * Both fields hold pixel values already converted from dp.
     */
    int addPadding = 0;
    int stroke = 0;

    public PresenceImageView(Context context) {
        super(context);
        init(context);
    }

    public PresenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PresenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    public void init(Context context) {
        mContext = context;
        addPadding = convertDpToPixel(4, context);
        stroke = convertDpToPixel(3, context);
    }

    public void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PresenceImageView);

        // Values are read from the raw attribute set under the res-auto namespace as integer dp,
        // falling back to 4 and 3; with null attrs both stay 0.
        if (attrs != null) {
            addPadding = convertDpToPixel(attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "presencePadding", 4), context);
            stroke = convertDpToPixel(attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "presenceStroke", 3), context);
        }

        typedArray.recycle();
        mContext = context;
    }

    public void setPresence(String presence) {
        // A null or empty string leaves the current ring unchanged; unrecognized strings fall
        // through to white.
        if (TextUtils.isEmpty(presence)) return;

        switch (presence) {
            case "on-device":
                setPresence(R.color.light_teal);
                break;
            case "away":
                setPresence(R.color.presence_yellow);
                break;
            case "busy":
                setPresence(R.color.presence_pink);
                break;
            case "offline":
                setPresence(R.color.white);
                break;
            case "online":
                setPresence(R.color.hospital_green);
                break;
            default:
                setPresence(R.color.white);
                break;
        }
    }

    public void setTransparentPresence() {
        // The cast requires a GradientDrawable background; with no background nothing changes.
        GradientDrawable circle = (GradientDrawable) getBackground();
        if (circle == null) {
            return;
        }

        // This local shadows the field, so the padding here is zero while the stored padding is
        // kept for the next setPresence call.
        int addPadding = 0;
        setPadding(addPadding, addPadding, addPadding, addPadding);
        // Keeps the stroke width but passes a null color state list.
        circle.setStroke(stroke, null);
        circle.invalidateSelf();
    }

    private void setPresence(int color) {
        GradientDrawable circle = (GradientDrawable) getBackground();
        if (circle == null) {
            return;
        }
        setPadding(addPadding, addPadding, addPadding, addPadding);
        color = getResources().getColor(color);
        circle.setStroke(stroke, color);
        circle.invalidateSelf();
    }

    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline and rounds; for example, 4 dp at 480 dpi
        // gives 4 × 3 = 12 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }
}
