/*
 * Routes alpha writes and x reads through the wrapper from AudioViewAnimation.wrap when its
 * NEED_PROXY flag is set, and otherwise straight to the view.
 */
package io.summa.coligo.softphone.widget.audio;

import android.view.View;

public class ViewProxy {

    public static void setAlpha(View view, float alpha) {
        if (AudioViewAnimation.NEED_PROXY) {
            AudioViewAnimation.wrap(view).setAlpha(alpha);
        } else {
            view.setAlpha(alpha);
        }
    }

    public static float getX(View view) {
        if (AudioViewAnimation.NEED_PROXY) {
            return AudioViewAnimation.wrap(view).getX();
        } else {
            return view.getX();
        }
    }
}
