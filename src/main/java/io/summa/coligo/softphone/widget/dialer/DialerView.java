/*
 * Provides a twelve-key dialpad that plays a DTMF tone while a key is held and reports the key's
 * character to a listener when it is released. init inflates the dialpad layout, attaches one
 * shared touch listener to every key id in the static id-to-character map, creates a DtmfDialer
 * and registers a lifecycle callback with the hosting AppCompatDialerActivity. Touch down starts a
 * tone, touch up fires the click and then stops that tone, and cancel only stops it. Hiding the
 * view, or pausing, stopping or destroying the host activity, stops every tone by passing null to
 * stopDtmf; destroy also unregisters the callback.
 */
package io.summa.coligo.softphone.widget.dialer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleObserver;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.IActivityLifecycleCallback;

import java.util.HashMap;
import java.util.Map;

public class DialerView extends FrameLayout implements LifecycleObserver {

    public final static String TAG = DialerView.class.getSimpleName();

    OnButtonClickListener mButtonClickListener;
    View mView;
    Context mContext;
    DtmfDialer mDtmfDialer;
    AppCompatDialerActivity parent;

    /**
     * Maps each dialpad button id to the character it sends. setDialerTheme, setTouchListeners and
     * getValue all iterate this map, so a button missing from it gets no touch handling and no
     * theming.
     */
    private static final HashMap<Integer, Character> mDisplayMap = new HashMap<>();

    static {
        mDisplayMap.put(R.id.btnOne, '1');
        mDisplayMap.put(R.id.btnTwo, '2');
        mDisplayMap.put(R.id.btnThree, '3');
        mDisplayMap.put(R.id.btnFour, '4');
        mDisplayMap.put(R.id.btnFive, '5');
        mDisplayMap.put(R.id.btnSix, '6');
        mDisplayMap.put(R.id.btnSeven, '7');
        mDisplayMap.put(R.id.btnEight, '8');
        mDisplayMap.put(R.id.btnNine, '9');
        mDisplayMap.put(R.id.btnZero, '0');
        mDisplayMap.put(R.id.btnPound, '#');
        mDisplayMap.put(R.id.btnStar, '*');
    }

    /**
     * Called once per completed press, on ACTION_UP, with the released key's character.
     */
    public interface OnButtonClickListener {
        void onDialerButtonClicked(Character val);
    }

    //----------------------------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------------------------

    public DialerView(Context context) {
        super(context);
        init(context);
    }

    public DialerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DialerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors. Inflating with this as root puts the dialpad under this
     * FrameLayout, which is why setTouchListeners can find the keys with this view's own
     * findViewById. Outside the layout editor the context must be an AppCompatDialerActivity or
     * construction throws IllegalArgumentException; in edit mode no callback is registered and
     * parent stays null.
     */
    private void init(Context context) {
        mView = View.inflate(context, R.layout.dialpad, this);
        mContext = context;
        setTouchListeners();
        mDtmfDialer = new DtmfDialer();

        Context ctx = getContext();
        if (ctx instanceof AppCompatDialerActivity) {
            Log.d(TAG, "init() called with: context = [" + context + "]");
            parent = (AppCompatDialerActivity) ctx;
            parent.registerActivityLifecycleCallback(mActivityLifecycleCallback);
        } else if (!isInEditMode()) {
            throw new IllegalArgumentException("Parent activity must extend: " + AppCompatDialerActivity.class.getSimpleName());
        }
    }

    /**
     * @param softphoneTheme true - dialpad button background with mine shaft text color,
     *                       false - default dialpad button background with white two text color
     */
    public void setDialerTheme(boolean softphoneTheme) {

        // Each id in mDisplayMap is assigned to a DialerButton, so every one of those ids in the
        // layout must be a DialerButton. Background, title color and support color always switch
        // together.
        for (Map.Entry<Integer, Character> integerCharacterEntry : mDisplayMap.entrySet()) {
            DialerButton btn = mView.findViewById(integerCharacterEntry.getKey());
            if (softphoneTheme) {
                btn.setBackgroundResource(R.drawable.dialpad_button_background);
                btn.setTitleTextColor(ContextCompat.getColor(mContext, R.color.mine_shaft));
                btn.setSupportTextColor(ContextCompat.getColor(mContext, R.color.mine_shaft));
            } else {
                btn.setBackgroundResource(R.drawable.dialpad_button_background_default);
                btn.setTitleTextColor(ContextCompat.getColor(mContext, R.color.white_two));
                btn.setSupportTextColor(ContextCompat.getColor(mContext, R.color.white_two));
            }
        }
    }

    public void setButtonClickListener(OnButtonClickListener mButtonClickListener) {
        this.mButtonClickListener = mButtonClickListener;
    }

    /**
     * DtmfDialer starts with DTMF disabled, so no tone plays until this is called with true.
     */
    public void setDtmfEnabled(boolean enabled) {

        if (mDtmfDialer == null) {
            return;
        }
        mDtmfDialer.setDtmfEnabled(enabled);
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // INVISIBLE and GONE both stop all tones, so a key held while the view is hidden does not
        // keep sounding; VISIBLE leaves tones alone.
        if (visibility == View.INVISIBLE) {
            stopDtmf(null);
        }
        if (visibility == View.GONE) {
            stopDtmf(null);
        }
    }

    /**
     * Lets the host report visibility directly: false stops all tones, and true does nothing.
     */
    public void onVisibilityChange(boolean visible) {
        if (visible == false) {
            stopDtmf(null);
        }
    }

    private void eventClick(Character val) {

        if (mButtonClickListener == null) {
            return;
        }
        mButtonClickListener.onDialerButtonClicked(val);
    }

    private void startDtmf(Character val) {
        if (mDtmfDialer == null) {
            return;
        }
        mDtmfDialer.startDtmfTone(val);
    }

    private void stopDtmf(Character val) {
        if (mDtmfDialer == null) {
            return;
        }
        mDtmfDialer.stopDtmfTone(val);
    }

    /**
     * Linear search of the map. It returns null for an id that is not in the map, and onTouch
     * passes that null to stopDtmf, where null means stop every tone.
     */
    private Character getValue(int id) {

        for (Map.Entry<Integer, Character> integerCharacterEntry : mDisplayMap.entrySet()) {
            if (integerCharacterEntry.getKey() == id)
                return integerCharacterEntry.getValue();
        }
        return null;
    }

    private void setTouchListeners() {
        for (Map.Entry<Integer, Character> integerCharacterEntry : mDisplayMap.entrySet())
            findViewById(integerCharacterEntry.getKey()).setOnTouchListener(mTouchListener);
    }

    OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Character value = getValue(view.getId());
            Log.d(TAG, "onTouch() called with: value = [" + value + "]");
            switch (event.getAction()) {
                // Release reports the key to the listener before stopping its tone, and
                // stopDtmf(value) stops only that key's generator.
                case MotionEvent.ACTION_UP:
                    if (value != null) {
                        eventClick(value);
                    }
                    stopDtmf(value);
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (value != null) {
                        startDtmf(value);
                    }
                    break;
                // A cancelled gesture stops the tone without reporting a click.
                case MotionEvent.ACTION_CANCEL:
                    stopDtmf(value);
                    break;
            }

            return false;
        }
    };

    /**
     * Only the paused, stopped and destroyed hooks do anything, and each acts only when the
     * reported activity is this view's own context.
     */
    private final IActivityLifecycleCallback mActivityLifecycleCallback = new IActivityLifecycleCallback() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity == getContext()) {
                Log.d(TAG, "onActivityStopped() called");
                stopDtmf(null);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == getContext()) {
                Log.d(TAG, "onActivityPaused() called with: activity = [" + activity + "]");
                stopDtmf(null);
            }
        }

        @Override
        public void onActivityDestroy(Activity activity) {
            if (activity == getContext()) {
                Log.d(TAG, "onActivityDestroy() called with: activity = [" + activity + "]");
                // Unregistering here means the destroyed host sends this view no further lifecycle
                // callbacks.
                parent.unregisterActivityLifecycleCallback(mActivityLifecycleCallback);
                stopDtmf(null);
            }
        }
    };
}
