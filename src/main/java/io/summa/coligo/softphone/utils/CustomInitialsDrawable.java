/*
 * A ShapeDrawable that fills a rectangle, oval or rounded rectangle and draws a short text, such
 * as initials, centered on it. It is configured through a fluent Builder seen as three stage
 * interfaces. ShapeBuilderInterface picks a shape or builds directly. ConfigBuilderInterface,
 * entered with startConfig and left with endConfig, sets the size, colors, font and text options.
 * BuilderInterface builds once a shape is chosen. The constructor copies the builder's values into
 * paints, and on each draw the text size is derived from the bounds if no font size was
 * configured.
 */
package io.summa.coligo.softphone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;

/**
 * A Drawable that can be used as a TextView background or ImageView
 * src. The shape and colors of the drawable can be modified using the
 * builder and the text to be shown can be set.
 * <p/>
 * Usage example:
 * <p/>
 * <pre>{@code
 * Drawable myDrawable = CustomInitialsDrawable.builder(context)
 *      .startConfig()
 *          .textColor(Color.BLACK)
 *      .endConfig()
 *      .buildRect("A");
 * }
 * </pre>
 */
public class CustomInitialsDrawable extends ShapeDrawable {

    private static final String TAG = "CustomInitialsDrawable";

    /**
     * Also passed to the superclass; its runtime type selects oval, rounded or plain drawing in
     * drawCanvasShape and drawBorder.
     */
    private RectShape mRectShape;
    private String mText;
    private int mColor;
    /**
     * -1 means unset: draw then falls back to the bounds, and getIntrinsicWidth or
     * getIntrinsicHeight returns -1.
     */
    private int mWidth;
    private int mHeight;
    private Paint mBorderPaint;
    private Paint mTextPaint;
    private Paint mBackgroundPaint;
    /**
     * -1 means draw derives the size as half of the smaller side.
     */
    private int mFontSize;
    /**
     * Used as both corner radii in drawRoundRect; set only by roundRect on the builder.
     */
    private float mRadius;
    private int mBorderThickness;

    private CustomInitialsDrawable(Builder builder) {
        super(builder.mRectShape);

        // shape properties
        mRectShape = builder.mRectShape;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;

        // text and color
        mRadius = builder.mRadius;
        // String.toUpperCase() with no argument uses the default locale.
        mText = builder.toUpperCase ? builder.mText.toUpperCase() : builder.mText;
        mColor = builder.mColor;
        mFontSize = builder.mFontSize;

        // text paint settings
        mTextPaint = new Paint();
        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(builder.mFont);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(builder.isBold);
        mTextPaint.setStrokeWidth(builder.mBorderThickness);

        if (mColor == Color.WHITE) {
            // white background is replaced with black
            mColor = Color.BLACK;
        }
        // getPaint() is the ShapeDrawable's own paint, so super.draw also fills the shape with
        // this color.
        mBackgroundPaint = getPaint();
        mBackgroundPaint.setColor(mColor);
    }

    private void drawBorder(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Insets by half the thickness so that a stroke centered on the edge stays inside the
        // bounds; integer division, so a thickness of 5 insets by 2.
        rect.inset(mBorderThickness / 2, mBorderThickness / 2);

        if (mRectShape instanceof OvalShape) {
            canvas.drawOval(rect, mBorderPaint);
        } else if (mRectShape instanceof RoundRectShape) {
            canvas.drawRoundRect(rect, mRadius, mRadius, mBorderPaint);
        } else {
            canvas.drawRect(rect, mBorderPaint);
        }
    }

    private void drawCanvasShape(Canvas canvas) {
        // Fills the bounds rectangle with the background paint, in the shape chosen by mRectShape.
        RectF rect = new RectF(getBounds());

        if (mRectShape instanceof OvalShape) {
            canvas.drawOval(rect, mBackgroundPaint);
        } else if (mRectShape instanceof RoundRectShape) {
            canvas.drawRoundRect(rect, mRadius, mRadius, mBackgroundPaint);
        } else {
            canvas.drawRect(rect, mBackgroundPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Log.d(TAG, "draw() called with: canvas = [" + canvas + "]");
        // The superclass draws the shape with the background paint before the explicit fill below.
        super.draw(canvas);

        Rect bounds = getBounds();

        // draw shape
        final int count = canvas.save();
        // The canvas state was saved just above, and restoreToCount at the end undoes this
        // translate for the caller.
        canvas.translate(bounds.left, bounds.top);
        drawCanvasShape(canvas);

        // draw text
        int width = mWidth < 0 ? bounds.width() : mWidth;
        int height = mHeight < 0 ? bounds.height() : mHeight;
        // Example with nothing configured and 96x64 bounds: width 96, height 64, font size min(96,
        // 64) / 2 = 32.
        int fontSize = mFontSize < 0 ? (Math.min(width, height) / 2) : mFontSize;
        mTextPaint.setTextSize(fontSize);

        // The text is centered horizontally by Align.CENTER at width/2. Ascent is negative, so
        // subtracting the mean of descent and ascent centers it vertically. With ascent -24 and
        // descent 6, the mean is -9, so the baseline is 32 + 9 = 41 for a height of 64.
        canvas.drawText(mText, width / 2, height / 2 - ((mTextPaint.descent() + mTextPaint.ascent()) / 2), mTextPaint);

        canvas.restoreToCount(count);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter apply only to the text paint, so the background color is
        // unaffected.
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mTextPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever colors are set.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Returns -1 when no width was configured.
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    /**
     * Create a builder for configuring and creating a CustomInitialsDrawable.
     */
    public static ShapeBuilderInterface builder(Context context) {
        return new Builder(context);
    }


    /**
     * Entry stage returned by builder(). The shape methods lead to BuilderInterface, and the build
     * shortcuts pick a shape and build in one call.
     */
    public interface ShapeBuilderInterface {

        BuilderInterface roundRect(int radius);

        BuilderInterface round();

        BuilderInterface rect();

        ConfigBuilderInterface startConfig();

        CustomInitialsDrawable buildRect(String text);

        CustomInitialsDrawable buildRoundRect(String text, int radius);

        CustomInitialsDrawable buildRound(String text);
    }

    /**
     * Options stage. Each setter returns the same builder, and endConfig returns to the shape
     * stage.
     */
    public interface ConfigBuilderInterface {

        ConfigBuilderInterface width(int width);

        ConfigBuilderInterface height(int height);

        ConfigBuilderInterface backgroundColorRes(int backgroundColor);

        ConfigBuilderInterface textColor(int color);

        ConfigBuilderInterface useFont(Typeface font);

        ConfigBuilderInterface fontSize(int size);

        ConfigBuilderInterface bold();

        ConfigBuilderInterface toUpperCase();

        ConfigBuilderInterface isFullName();

        ShapeBuilderInterface endConfig();
    }

    public interface BuilderInterface {

        CustomInitialsDrawable build(String text);

    }

    /**
     * A single object implements all three stages, so every stage method returns this same
     * instance and settings accumulate across stages.
     */
    public static class Builder implements ShapeBuilderInterface, BuilderInterface, ConfigBuilderInterface {

        private Context context;

        private String mText;
        private int mWidth;
        private int mHeight;
        private float mRadius;

        private Typeface mFont;
        private RectShape mRectShape;
        private int mFontSize;
        private int mColor;
        private int mTextColor;
        private int mBorderThickness;
        private boolean isFullName;

        private boolean isBold;
        private boolean toUpperCase;

        /**
         * Defaults: black background, white text, no border, a plain rectangle, sans-serif-light,
         * and -1 for width, height and font size, meaning derived at draw time.
         */
        private Builder(Context context) {
            mText = "";
            mColor = Color.BLACK;
            mTextColor = Color.WHITE;
            mBorderThickness = 0;
            mWidth = -1;
            mHeight = -1;

            mRectShape = new RectShape();

            mFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
            mFontSize = -1;

            isBold = false;
            toUpperCase = false;
            isFullName = false;

            this.context = context;
        }

        public BuilderInterface rect() {
            mRectShape = new RectShape();
            return this;
        }

        public BuilderInterface round() {
            mRectShape = new OvalShape();
            return this;
        }

        public BuilderInterface roundRect(int radius) {
            mRadius = radius;
            // Eight values give the x and y radius of each of the four corners. Null inset and
            // inner radii make a solid shape.
            float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
            mRectShape = new RoundRectShape(radii, null, null);
            return this;
        }

        ///// Shortcut methods of creation

        public CustomInitialsDrawable buildRect(String text) {
            rect();
            return build(text);
        }

        public CustomInitialsDrawable buildRoundRect(String text, int radius) {
            roundRect(radius);
            return build(text);
        }

        public CustomInitialsDrawable buildRound(String text) {
            round();
            return build(text);
        }


        public CustomInitialsDrawable build(String text) {
            // With isFullName the text is reduced to initials; otherwise it is used as given, and
            // any upper-casing happens in the drawable's constructor.
            this.mText = isFullName ? createInitials(text) : text;
            return new CustomInitialsDrawable(this);
        }

        ///// Config builder methods

        @Override
        public ConfigBuilderInterface width(int width) {
            mWidth = width;
            return this;
        }

        @Override
        public ConfigBuilderInterface height(int height) {
            mHeight = height;
            return this;
        }

        @Override
        public ConfigBuilderInterface backgroundColorRes(int color) {
            // Takes a color resource id and resolves it through the context's resources at call
            // time.
            mColor = context.getResources().getColor(color);
            return this;
        }

        @Override
        public ConfigBuilderInterface textColor(int color) {
            // Unlike backgroundColorRes, this takes an already resolved color value.
            mTextColor = color;
            return this;
        }

        @Override
        public ConfigBuilderInterface useFont(Typeface font) {
            mFont = font;
            return this;
        }

        @Override
        public ConfigBuilderInterface fontSize(int size) {
            mFontSize = size;
            return this;
        }

        @Override
        public ConfigBuilderInterface bold() {
            isBold = true;
            return this;
        }

        @Override
        public ConfigBuilderInterface toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public ConfigBuilderInterface isFullName() {
            isFullName = true;
            return this;
        }

        ///// Initials extraction

        private String createInitials(String displayName) {
            if (displayName == null) {
                return "";
            }
            // Removes every character that is neither a word character nor a space, then splits on
            // single spaces. Only the first and last pieces contribute a letter. For example,
            // "Jean-Luc de Picard" becomes "JeanLuc de Picard", which splits into three pieces and
            // gives "JP". A single word gives one letter.
            String[] splitNames = displayName.replaceAll("[^\\w ]", "").split(" ");
            StringBuilder nameIn = new StringBuilder();
            for (int i = 0; i < splitNames.length; i++) {
                if ((i == 0 || i == splitNames.length - 1)) {
                    // Empty pieces, such as one produced by a leading space, contribute
                    // substring(0, 0), the empty string.
                    nameIn.append(splitNames[i].substring(0, splitNames[i].length() >= 1 ? 1 : 0));
                }
            }
            // Upper-cased with the default locale.
            StringBuilder initialsOut = new StringBuilder(nameIn.toString().toUpperCase());
            return initialsOut.toString();
        }

        ///// Switch type of configuration

        @Override
        public ShapeBuilderInterface endConfig() {
            return this;
        }

        @Override
        public ConfigBuilderInterface startConfig() {
            return this;
        }
    }
}
