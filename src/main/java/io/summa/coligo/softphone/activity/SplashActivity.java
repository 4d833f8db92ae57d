/*
 * Launch screen that waits on the grid connection state and then opens either the main screen or
 * the login screen, finishing itself. A handler reveals the progress bar only after a delay.
 * onResume acts on the state it finds at that moment, while onConnected and onDisconnected react
 * to later changes. All paths lead to startMainActivity or startLoginActivity, which use
 * mainActivityIntent as a shared guard so that only one navigation happens.
 */
package io.summa.coligo.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.heapanalytics.android.Heap;

import io.summa.coligo.grid.ConnectionManager;
import io.summa.coligo.grid.activity.GridStartActivity;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.softphone.InitializationService;
import io.summa.coligo.softphone.R;

import java.security.GeneralSecurityException;

public class SplashActivity extends GridStartActivity {

    Handler progressHandler;
    private Intent mainActivityIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final ProgressBar pb = (ProgressBar) findViewById(R.id.pbSplashProgress);
        //we dont want to show this by default on launch screen
        pb.setVisibility(View.INVISIBLE);
        // With a fresh instance there is no handler yet; otherwise any pending posts are dropped
        // so that only one reveal is queued.
        if (progressHandler == null)
            progressHandler = new Handler();
        else
            progressHandler.removeCallbacksAndMessages(null);
        // The progress bar appears only if the screen is still up after 3000 ms.
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pb.setVisibility(View.VISIBLE);
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending posts stops the delayed reveal from touching the progress bar after the
        // screen is destroyed.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any state other than CONNECTED or NOT_LOGGED_IN leaves the splash showing until a
        // connection callback arrives.
        Log.d(TAG, "onResume() called + " + getGrid().getConnectionManager().getConnectionState().toString());
        if (getGrid().getConnectionManager().getConnectionState() == ConnectionManager.ConnState.CONNECTED)
            startMainActivity();
        if (getGrid().getConnectionManager().getConnectionState() == ConnectionManager.ConnState.NOT_LOGGED_IN)
            startLoginActivity();
    }

    @Override
    protected void startServices() {
        InitializationService.run(this);
    }

    @Override
    protected void onNetworkDisconnected() {
        //NO-OP
    }

    @Override
    public void onConnecting() {
        //NO-OP
    }

    @Override
    public void onConnected() {
        // Navigation is posted to the UI thread through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        });
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected() called");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In offline mode a disconnect still leads to the main screen; otherwise the user
                // is sent to log in.
                if (getConnectionManager().isOfflineMode()) {
                    startMainActivity();
                } else {
                    startLoginActivity();
                }
            }
        });
    }

    @Override
    public void onError(GridError error) {
        Log.e(TAG, "onError() called with: error = [" + error + "]");
    }

    /**
     * synchronized together with the null check means whichever of onResume or a callback gets
     * here first navigates, and later calls only log. A GeneralSecurityException from identifying
     * the user is logged and reported but does not block navigation.
     */
    private synchronized void startMainActivity() {
        if (mainActivityIntent == null) {
            AuthModel authModel = AuthModelProvider.INSTANCE.getActiveModel();
            if (authModel != null) {
                try {
                    Heap.identify(authModel.getUsername());
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, e.getMessage(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        } else {
            Log.d(TAG, "startMainActivity() already called");
        }
    }

    /**
     * Shares mainActivityIntent with startMainActivity, so after one of the two has launched, the
     * other does nothing.
     */
    private synchronized void startLoginActivity() {
        if (mainActivityIntent == null) {
            Log.d(TAG, "startLoginActivity() called");
            mainActivityIntent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(mainActivityIntent);
            finish();
        } else {
            Log.d(TAG, "startLoginActivity() already called");
        }
    }
}
