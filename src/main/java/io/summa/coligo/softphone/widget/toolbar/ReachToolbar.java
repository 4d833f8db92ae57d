/*
 * A toolbar header that shows the user's extension, an optional settings icon and a coloured
 * presence dot that follows the connection manager's state. The host calls setActivity and then
 * initializeToolbar, which inflates the header, casts the activity to the click callback,
 * subscribes an auth listener and fills in the extension. Listener callbacks hop to the UI thread
 * and recolour the dot: hospital green when connected, tomato while connecting, mountain mist when
 * disconnected. invalidateReachState re-syncs the dot and the label on demand, and detaching from
 * the window unsubscribes the listener.
 */
package io.summa.coligo.softphone.widget.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.heapanalytics.android.internal.HeapInternal;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.GridProvider;
import io.summa.coligo.grid.IConnectionManager;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.grid.settings.SettingsState;
import io.summa.coligo.softphone.R;

import java.util.Objects;

public class ReachToolbar extends Toolbar {

    public static final String TAG = "ReachToolbar";
    @BindView(R.id.tvReachLabel)
    TextView tvReachLabel;
    @BindView(R.id.ivPresence)
    ImageView ivPresence;
    @BindView(R.id.ivSettings)
    ImageView ivSettings;

    /**
     * Whether the settings icon is shown; read from rtSettingsButtonPresent with a default of
     * true, but left at Java's default false when attrs is null.
     */
    boolean mSettingsVisible;
    ToolbarClickInterface mClickCallback;
    private AppCompatActivity mActivity;

    public ReachToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReachToolbar);

        if (attrs != null) {
            // The flag is read straight from the app namespace on the raw attributes rather than
            // from the TypedArray, which is recycled without being read.
            String nameSpace = "http://schemas.android.com/apk/res-auto";
            mSettingsVisible = attrs.getAttributeBooleanValue(nameSpace, "rtSettingsButtonPresent", true);
        }

        a.recycle();
    }

    /**
     * Order matters: the view is inflated first because the state setters below recolour
     * ivPresence, and everything here dereferences mActivity, so setActivity must have been
     * called.
     */
    public void initializeToolbar() {
        initializeView();
        initializeCallback();
        setUpAuthorisationListener();
        setUpAccount();
    }

    private void initializeCallback() {
        try {
            // A host activity that doesn't implement ToolbarClickInterface fails here, and the
            // error is rethrown with a message naming the activity.
            mClickCallback = (ToolbarClickInterface) mActivity;
        } catch (ClassCastException cce) {
            Log.e(TAG, "initializeCallback: ", cce);
            throw new ClassCastException(mActivity.toString() + " must implement ToolbarClickInterface");
        }
    }

    private void initializeView() {
        LayoutInflater vi = LayoutInflater.from(mActivity.getApplicationContext());
        if (vi != null) {
            // With attachToRoot true, inflate returns this toolbar, so the lookups below search
            // the toolbar's own children.
            View v = vi.inflate(R.layout.reach_status_header_bar, this, true);
            tvReachLabel = v.findViewById(R.id.tvReachLabel);
            ivPresence = v.findViewById(R.id.ivPresence);
            ivSettings = v.findViewById(R.id.ivSettings);

            // When the icon is hidden, no click listener is attached, so onMenuClicked is only
            // reached while the icon is visible.
            if (!mSettingsVisible) {
                ivSettings.setVisibility(GONE);
            } else {
                ivSettings.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.capture_android_view_View_OnClickListener_onClick(v);
                        mClickCallback.onMenuClicked(v);
                    }
                });
            }
        }
    }

    private void setUpAuthorisationListener() {
        // Subscribing before reading the current state means a change that lands after the read
        // still reaches the listener.
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(mActivity).getConnectionManager();
        if (connectionManager != null) {
            connectionManager.subscribe(mAuthListener);
            if (connectionManager.getConnectionState() == ConnectionManager.ConnState.DISCONNECTED) {
                setDisconnectedUiState();
            } else if (connectionManager.getConnectionState() == ConnectionManager.ConnState.CONNECTING) {
                setConnectingUiState();
            } else {
                setConnectedUiState();
            }
        }
    }

    private void setPresenceStatus(@ColorRes int colorId) {
        // Assumes the presence image is a GradientDrawable; mutate gives this view its own
        // drawable state so recolouring doesn't change other users of the same drawable resource.
        GradientDrawable drawable = (GradientDrawable) ivPresence.getDrawable();
        drawable.mutate();
        int color = getResources().getColor(colorId);
        drawable.setColor(color);
    }

    private void setUpAccount() {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(mActivity).getConnectionManager();
        if (connectionManager != null) {
            SettingsState userSettings = connectionManager.getUserSettings();
            if (userSettings != null) {
                // A null extension leaves the label untouched; otherwise it is cut at the first
                // '@', so "1234@host" shows "1234", while "@host" becomes empty and the label is
                // not changed.
                String extension = userSettings.getValue(SettingsState.EXTENSION);
                if (extension == null)
                    return;
                else if (extension.contains("@")) {
                    int atIndex = extension.indexOf("@");
                    extension = extension.substring(0, atIndex);
                }
                if (!TextUtils.isEmpty(extension)) {
                    HeapInternal.suppress_android_widget_TextView_setText(tvReachLabel, extension);
                }
            }
        }
    }

    /*  Connection and presence updates listener   */
    AuthListener mAuthListener = new AuthListener() {

        @Override
        public void onError(final GridError error) {
            // runOnUiThread runs the block at once when already on the main thread and posts it
            // otherwise, so each callback touches views only on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setErrorUiState(error);
                }
            });
        }

        @Override
        public void onConnected() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setConnectedUiState();
                    // Re-reads the extension so the label is refreshed each time the connection
                    // comes up.
                    setUpAccount();
                }
            });
        }

        @Override
        public void onDisconnected() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   setDisconnectedUiState();
                }
            });
        }

        @Override
        public void onConnecting() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setConnectingUiState();
                }
            });
        }
    };

    /**
     * Does nothing once the activity is finishing; the post to the UI thread lets this be called
     * from any thread.
     */
    private void setConnectingUiState() {
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPresenceStatus(R.color.tomato);
                }
            });
        }
    }

    private void setConnectedUiState() {
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPresenceStatus(R.color.hospital_green);
                }
            });
        }
    }

    private void setDisconnectedUiState() {
        if (!mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPresenceStatus(R.color.mountain_mist);
                }
            });
        }
    }

    // Error code 10402 is shown as connected, any other error as disconnected
    public void setErrorUiState(GridError error) {
        // The code is compared as a string with Objects.equals, so a null code is shown as
        // disconnected.
        if (Objects.equals(error.getErrorCode(), "10402")) {
            setConnectedUiState();
        } else {
            setDisconnectedUiState();
        }
    }

    /**
     * Re-syncs the dot and the label from the manager's current state; with no manager it only
     * logs.
     */
    public void invalidateReachState() {
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(mActivity).getConnectionManager();
        if (connectionManager == null) {
            Log.e(TAG, "invalidateReachState: connection manager null");
            return;
        }

        // Unlike the initial setup, ERROR is shown as disconnected; every handled state also
        // refreshes the extension, and any state not listed changes nothing.
        switch (connectionManager.getConnectionState()) {
            case DISCONNECTED:
            case ERROR:
                setDisconnectedUiState();
                setUpAccount();
                return;
            case CONNECTING: {
                setConnectingUiState();
                setUpAccount();
                return;
            }
            case CONNECTED: {
                setConnectedUiState();
                setUpAccount();
                return;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribing stops the listener from recolouring a toolbar that is no longer on screen;
        // it fetches the manager through mActivity, so the activity must still be set.
        IConnectionManager connectionManager = GridProvider.INSTANCE.obtain(mActivity).getConnectionManager();
        connectionManager.unsubscribe(mAuthListener);
        super.onDetachedFromWindow();
    }

    /**
     * Must be called before initializeToolbar, invalidateReachState or detachment, since they all
     * go through this activity.
     */
    public void setActivity(AppCompatActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Implemented by the host activity; receives the settings icon view when it is tapped.
     */
    public interface ToolbarClickInterface {
        void onMenuClicked(View view);
    }
}
