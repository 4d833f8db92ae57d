package io.summa.coligo.softphone.widget.audio;

import android.os.Build;
import android.view.View;

/**
 * Property access for the views animated by the record slider (see ViewProxy). Views have their
 * own alpha and x properties since Honeycomb, so NEED_PROXY is false on every device this app runs
 * on, and a wrapped view hands the calls on to those properties.
 */
public class AudioViewAnimation {

    public static final boolean NEED_PROXY = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    private final View view;

    private AudioViewAnimation(View view) {
        this.view = view;
    }

    public static AudioViewAnimation wrap(View view) {
        return new AudioViewAnimation(view);
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    public float getX() {
        return view.getX();
    }
}
