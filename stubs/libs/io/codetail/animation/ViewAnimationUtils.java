// Stand-in for io.codetail.animation.ViewAnimationUtils (the CircularReveal library), which no registry serves.
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

/**
 * The platform has a circular reveal on every version this app runs on, so the call is handed on
 * to it.
 */
public final class ViewAnimationUtils {

    private ViewAnimationUtils() {
    }

    public static Animator createCircularReveal(View view, int centerX, int centerY,
                                                float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
