/*
 * Implements a hold-to-record button that switches between two drawable backgrounds and drives an
 * audio recording by touch. init loads both drawables from XML attributes, and morphInto animates
 * between them and records the current State. onTouchEvent reads that state: in FIRST a press only
 * reports sendMessage. Otherwise a press reveals the parent holder, resets the slider and starts
 * an AudioRecording, a release hides the holder and stops the recording, and dragging left moves
 * the slider and, past distToStop, cancels. setParentHolder, setSliderHolder and setAudioListener
 * must be called before touches arrive, because the touch path uses them without null checks.
 */
package io.summa.coligo.softphone.widget;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import io.codetail.animation.ViewAnimationUtils;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.helper.NumberHelper;
import io.summa.coligo.softphone.widget.audio.AudioListener;
import io.summa.coligo.softphone.widget.audio.AudioRecording;
import io.summa.coligo.softphone.widget.audio.ViewProxy;

import java.io.File;

public class MorphingButton extends AppCompatButton {

    public enum State {
        FIRST, SECOND
    }

    public static final String tag = MorphingButton.class.getSimpleName();

    private static final int INVALID_STATE = -1;

    private Drawable mFirstDrawable;
    private Drawable mSecondDrawable;

    /**
     * Null until the first morphInto call; setInitState only changes the background, so
     * onTouchEvent treats a null state as not FIRST.
     */
    private State mState;

    private View mSliderHolder;
    private View mParentView;

    private AudioRecording mAudioRecording;
    private AudioListener mAudioListener;

    private Context mContext;

    /**
     * Parent-space x where the slider drag began; -1 means no drag is in progress, and it is
     * compared with nearlyEqual rather than ==.
     */
    private float startedDraggingX = -1;
    /**
     * Drag span over which the slider fades from opaque to transparent; it is recomputed and
     * clamped to at most 80 when a drag starts.
     */
    private float distCanMove = dp(30);
    /**
     * Leftward distance in touch x beyond which the drag counts as a cancel; set in
     * setParentHolder.
     */
    private float distToStop;

    /**
     * True while the cancel animation runs, until the animator's end listener clears it. It blocks
     * both a second cancel animation and the hide animation on release.
     */
    private boolean deleteTriggered;
    private Animator deleteAnimator;

    /**
     * isPlaying is set when a press starts recording and isPausing when a stop is requested; both
     * are reset together only after the delayed stop runs.
     */
    private boolean isPlaying;
    private boolean isPausing;

    private Handler handler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mAudioListener != null) {
                AudioListener tempAudioListener = new AudioListener() {
                    @Override
                    public void onStart() {
                        mAudioListener.onStart();
                    }

                    @Override
                    public void onStop(File audioFile) {
                        mAudioListener.onStop(audioFile);
                    }

                    @Override
                    public void onCancel() {
                        mAudioListener.onCancel();
                    }

                    @Override
                    public void onError(AudioRecording.ERROR error) {
                        mAudioListener.onError(error);
                    }

                    @Override
                    public void permissionsUnavailable() {

                    }

                    @Override
                    public void sendMessage() {

                    }
                };
                mAudioRecording = new AudioRecording(mContext).start(tempAudioListener);
            }
        }
    };

    public MorphingButton(Context context) {
        super(context);
        mContext = context;
        init(null, 0);
    }

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs, 0);
    }

    public MorphingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Reads the styleable by position: index 0 is the first-state drawable and index 1 the
        // second. A missing or unresolvable drawable throws, so the button cannot be built without
        // both.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MorphingButton, defStyle, 0);

        // styleable index 0: first state drawable
        if (a.hasValue(0)) {
            mFirstDrawable = a.getDrawable(0);
        } else {
            throw new RuntimeException("Morphing button first state not defined in xml");
        }

        if (mFirstDrawable == null) {
            throw new RuntimeException("Morphing button couldn't resolve drawable");
        }
        // Registering this view as the callback lets the animated drawable invalidate and redraw
        // the button while it runs.
        mFirstDrawable.setCallback(this);
        setBackgroundDrawable(mFirstDrawable);

        // styleable index 1: second state drawable
        if (a.hasValue(1)) {
            mSecondDrawable = a.getDrawable(1);
        } else {
            throw new RuntimeException("Morphing button second state not defined in xml");
        }

        if (mSecondDrawable == null) {
            throw new RuntimeException("Morphing button couldn't resolve drawable");
        }
        mSecondDrawable.setCallback(this);

        a.recycle();
    }

    /**
     * Sets the background only, with no animation and without changing mState.
     */
    public void setInitState(State state) {
        switch (state) {
            case FIRST:
                setBackgroundDrawable(mFirstDrawable);
                break;
            case SECOND:
                setBackgroundDrawable(mSecondDrawable);
                break;
            default:
                break;
        }
    }

    public void morphInto(State state) {
        // Repeating the current state does nothing, so the animation does not restart; the first
        // call always proceeds because mState starts null.
        if (state == mState) {
            return;
        }

        switch (state) {
            case FIRST:
                mState = State.FIRST;
                // The cast requires the drawable to be an AnimatedVectorDrawable; starting it
                // plays the morph.
                AnimatedVectorDrawable firstDrawable = (AnimatedVectorDrawable) mFirstDrawable;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (firstDrawable != null) {
                        setBackgroundDrawable(firstDrawable);
                        firstDrawable.start();
                    }

                } else {
                    // Below Lollipop the drawable is set as a still background without starting
                    // it.
                    setBackgroundDrawable(mFirstDrawable);
                }
                break;

            case SECOND:
                mState = State.SECOND;
                AnimatedVectorDrawable secondDrawable = (AnimatedVectorDrawable) mSecondDrawable;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (secondDrawable != null) {
                        setBackgroundDrawable(secondDrawable);
                        secondDrawable.start();
                    }

                } else {
                    setBackgroundDrawable(mSecondDrawable);
                }
                break;
            default:
                break;
        }
    }

    public Drawable getFirstDrawable() {
        return mFirstDrawable;
    }

    public Drawable getSecondDrawable() {
        return mSecondDrawable;
    }

    public void setFirstDrawable(Drawable firstDrawable) {
        this.mFirstDrawable = firstDrawable;
    }

    public void setSecondDrawable(Drawable secondDrawable) {
        this.mSecondDrawable = secondDrawable;
    }

    public State getState() {
        return mState;
    }

    public View getSliderHolder() {
        return mSliderHolder;
    }

    public void setSliderHolder(View sliderHolder) {
        this.mSliderHolder = sliderHolder;
    }

    public View getParentHolder() {
        return mParentView;
    }

    public void setParentHolder(View parentView) {
        this.mParentView = parentView;

        // Parent screen width converted from pixels to density-independent units, plus this
        // button's current width. For example, 1080 px at density 3 with a 120 px button gives 360
        // + 120 = 480.
        DisplayMetrics metrics = mParentView.getResources().getDisplayMetrics();
        distToStop = (metrics.widthPixels / metrics.density) + getWidth();
    }

    /**
     * Recording proceeds only when both the microphone and the external storage write permissions
     * are granted.
     */
    private boolean permissionsAvailable(Context context) {
        int writeStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioRecordPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);

        return audioRecordPermission == PackageManager.PERMISSION_GRANTED
                && writeStoragePermission == PackageManager.PERMISSION_GRANTED;
    }

    private static int dp(float value) {
        // Rounds up without density scaling, so dp(30) is 30 pixels and dp(80) is 80.
        return (int) Math.ceil(1 * value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getState() == State.FIRST) {
                    // In FIRST state a press is passed on as sendMessage and consumed; later UP
                    // and MOVE events are also consumed with no effect.
                    mAudioListener.sendMessage();
                    return true;
                }

                if (!permissionsAvailable(mParentView.getContext())) {
                    mAudioListener.permissionsUnavailable();
                    return true;
                }

                // Before a new gesture, the slider is reset to its 30-pixel left margin and full
                // opacity, and the drag origin is cleared.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSliderHolder.getLayoutParams();
                params.leftMargin = dp(30);
                mSliderHolder.setLayoutParams(params);
                ViewProxy.setAlpha(mSliderHolder, 1);
                startedDraggingX = -1;
                // Stops ancestors from intercepting the following MOVE events, so the horizontal
                // drag reaches this button.
                getParent().requestDisallowInterceptTouchEvent(true);

                mParentView.setVisibility(View.VISIBLE);
                // The reveal expands from the parent's right edge at mid-height.
                Animator animator = animateRevealColorFromCoordinates(mParentView, mParentView.getWidth(), mParentView.getHeight() / 2);
                animator.start();

                // A stop still pending from the previous gesture leaves isPausing true, so a quick
                // re-press within the 300 ms delay does not start a second recording.
                if (!isPlaying && !isPausing) {
                    isPlaying = true;
                    startRecording();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (getState() == State.FIRST) {
                    return true;
                }

                if (!permissionsAvailable(mParentView.getContext())) {
                    return true;
                }

                startedDraggingX = -1;

                // Skipped after a cancel drag, because that drag's own animation is already hiding
                // the parent.
                if (!deleteTriggered) {
                    Animator hideCircleAnimator = animateHideColorFromCoordinates(mParentView, mParentView.getWidth(), mParentView.getHeight() / 2);
                    hideCircleAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mParentView.setVisibility(View.INVISIBLE);
                        }
                    });
                    hideCircleAnimator.start();
                }

                if (isPlaying && !isPausing) {
                    isPausing = true;
                    // false marks a normal stop, as opposed to the aborted stop of a cancel drag.
                    stopRecording(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (getState() == State.FIRST) {
                    return true;
                }

                if (!permissionsAvailable(mParentView.getContext())) {
                    return true;
                }

                float x = event.getX();
                // Touch x is relative to this button, so a value below -distToStop means the
                // finger moved that far left of the button's left edge.
                if (x < -distToStop) {
                    if (!deleteTriggered) {
                        deleteAnimator = animateHideColorFromCoordinates(mParentView, 0, mParentView.getHeight() / 2);
                    }
                    // The end listener clears deleteTriggered once the hide finishes, so a later
                    // gesture can cancel again.
                    if (!deleteAnimator.isRunning() || !deleteAnimator.isStarted()) {
                        deleteAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mParentView.setVisibility(View.INVISIBLE);
                                deleteTriggered = false;
                            }
                        });

                        if (!deleteTriggered) {
                            deleteTriggered = true;
                            deleteAnimator.start();
                        }
                    }

                    if (isPlaying && !isPausing) {
                        isPausing = true;
                        // true passes the stop to AudioRecording as aborted.
                        stopRecording(true);
                    }
                }

                // Converts x to the parent's coordinates so it can be compared with the slider's
                // position.
                x += ViewProxy.getX(this);

                FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) mSliderHolder.getLayoutParams();

                // Once a drag has started, the slider's left margin follows the finger and its
                // alpha fades with distance. For example, with distCanMove 80 a drag of -40 gives
                // alpha 1 - 40/80 = 0.5, clamped to 0..1.
                if (!NumberHelper.nearlyEqual(startedDraggingX, -1)) {
                    float dist = x - startedDraggingX;
                    params1.leftMargin = dp(30) + (int) dist;

                    mSliderHolder.setLayoutParams(params1);
                    float alpha = 1f + dist / distCanMove;
                    if (alpha > 1.0F) {
                        alpha = 1.0F;
                    } else if (alpha < 0.0F) {
                        alpha = 0.0F;
                    }
                    ViewProxy.setAlpha(mSliderHolder, alpha);
                }

                // The drag origin is captured the first time the finger comes within 30 pixels to
                // the right of the slider's right edge.
                if (x <= ViewProxy.getX(mSliderHolder) + mSliderHolder.getWidth() + dp(30)) {
                    if (NumberHelper.nearlyEqual(startedDraggingX, -1)) {
                        startedDraggingX = x;
                        // Half the free width beside the slider, less 48. For example, a 300
                        // parent and 100 slider give (300 - 100 - 48) / 2 = 76; zero, negative or
                        // above-80 results all become 80.
                        distCanMove = (mParentView.getMeasuredWidth() - mSliderHolder.getMeasuredWidth() - dp(48)) / 2.0F;

                        if (distCanMove <= 0) {
                            distCanMove = dp(80);
                        } else if (distCanMove > dp(80)) {
                            distCanMove = dp(80);
                        }
                    }
                }

                // Dragging right of the start position snaps the slider back, restores full
                // opacity and clears the origin, so a new drag must start over.
                if (params1.leftMargin > dp(30)) {
                    params1.leftMargin = dp(30);
                    mSliderHolder.setLayoutParams(params1);
                    ViewProxy.setAlpha(mSliderHolder, 1);
                    startedDraggingX = -1;
                }
                break;
            default:
                // Other actions are reported as unhandled without reaching the superclass.
                return false;
        }

        // DOWN, UP, CANCEL and MOVE events that get here still go through the button's own
        // handling.
        return super.onTouchEvent(event);
    }

    /**
     * Plays the same leftward hide of the parent holder as a cancel drag but leaves any recording
     * running. It does nothing when the parent is unset or detached.
     */
    public void abortAnimation() {
        if (mParentView != null && ViewCompat.isAttachedToWindow(mParentView)) {
            if (!deleteTriggered) {
                deleteAnimator = animateHideColorFromCoordinates(mParentView, 0, mParentView.getHeight() / 2);
            }
            if (!deleteAnimator.isRunning() || !deleteAnimator.isStarted()) {
                deleteAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mParentView.setVisibility(View.INVISIBLE);
                        deleteTriggered = false;
                    }
                });

                if (!deleteTriggered) {
                    deleteTriggered = true;
                    deleteAnimator.start();
                }
            }
        }
    }

    public void setAudioListener(AudioListener listener) {
        mAudioListener = listener;
    }

    /**
     * Wraps the listener so only start, stop, cancel and error reach it, dropping the permission
     * and send callbacks. The returned recording is kept for stopRecording.
     */
    public void startRecording() {
        if (mAudioListener == null) {
            return;
        }

        AudioListener tempAudioListener = new AudioListener() {
            @Override
            public void onStart() {
                mAudioListener.onStart();
            }

            @Override
            public void onStop(File audioFile) {
                mAudioListener.onStop(audioFile);
            }

            @Override
            public void onCancel() {
                mAudioListener.onCancel();
            }

            @Override
            public void onError(AudioRecording.ERROR error) {
                mAudioListener.onError(error);
            }

            @Override
            public void permissionsUnavailable() {

            }

            @Override
            public void sendMessage() {

            }
        };
        mAudioRecording = new AudioRecording(mContext).start(tempAudioListener);
    }

    /**
     * Does nothing unless recording was marked as started and a listener exists.
     */
    public void stopRecording(final boolean aborted) {
        if (!isPlaying) {
            return;
        }
        if (mAudioListener == null) {
            return;
        }

        Handler handler = new Handler();
        // The stop and the reset of both flags run 300 ms later on the current thread's looper, so
        // isPausing stays true until then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAudioRecording != null) {
                    mAudioRecording.stop(aborted);
                }
                isPlaying = false;
                isPausing = false;
            }
        }, 300);
    }

    /**
     * No-op base listener, so callers override only onAnimationEnd.
     */
    private static class AnimatorListenerAdapter implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    private static Animator animateRevealColorFromCoordinates(View viewRoot, int cx, int cy) {

        // The radius grows from 0 to the view's diagonal, which from any point inside the view
        // covers all of it; the background is set to a fixed color first.
        float finalRadius = (float) Math.hypot(viewRoot.getWidth(), viewRoot.getHeight());
        Animator anim = ViewAnimationUtils.createCircularReveal(viewRoot, cx, cy, 0, finalRadius);
        viewRoot.setBackgroundColor(ContextCompat.getColor(viewRoot.getContext(), R.color.seafoam_blue));

        return anim;
    }

    private static Animator animateHideColorFromCoordinates(View viewRoot, int cx, int cy) {

        // Reverse of the reveal: the circle shrinks from the diagonal to 0 around the given point.
        float initialRadius = (float) Math.hypot(viewRoot.getWidth(), viewRoot.getHeight());
        Animator anim = ViewAnimationUtils.createCircularReveal(viewRoot, cx, cy, initialRadius, 0);
        viewRoot.setBackgroundColor(ContextCompat.getColor(viewRoot.getContext(), R.color.seafoam_blue));

        return anim;
    }
}
