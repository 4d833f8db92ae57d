/*
 * Lets a subclass handle taps on URL spans in a TextView itself, in place of the default link
 * behavior. When the touch is released, it finds the span under the finger and passes its URL to
 * onLinkClick.
 */
package io.summa.coligo.softphone.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class TextViewLinkHandler extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(widget, text, event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts the touch point to layout coordinates: a tap at x=120 with 16 of left padding
        // and a scrollX of 40 lands at 120-16+40=144.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        URLSpan[] link = text.getSpans(off, off, URLSpan.class);

        // Only the first span at that offset is reported, and true is returned even when no link
        // was hit, so every release is consumed.
        if (link.length != 0) {
            onLinkClick(link[0].getURL());
        }

        return true;
    }

    public abstract void onLinkClick(String url);

}
