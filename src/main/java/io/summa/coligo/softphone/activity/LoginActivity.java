/*
 * A login screen that enables sign-in only while both username and password have text, then passes
 * the credentials to the grid connection manager and reacts to its auth callbacks. The activity
 * subscribes to connection events in onStart and unsubscribes in onStop. onStart also requests the
 * last logged-in username, which comes back through onGetUsername to prefill the field. Each
 * callback posts its view work with runOnUiThread, so that work runs on the main thread whichever
 * thread calls it. Connecting shows progress, and being connected (or disconnected while in
 * offline mode) moves on to MainActivity. An error re-enables the button and shows a snackbar.
 */
package io.summa.coligo.softphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.heapanalytics.android.Heap;

import io.summa.coligo.grid.GetUsernameCallback;
import io.summa.coligo.grid.activity.AppCompatGridActivity;
import io.summa.coligo.grid.auth.AuthListener;
import io.summa.coligo.grid.auth.AuthModel;
import io.summa.coligo.grid.auth.AuthModelProvider;
import io.summa.coligo.grid.error.GridError;
import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.helper.MeetingsHelper;
import io.summa.coligo.softphone.util.BuildConfigAppExtensions;

import java.security.GeneralSecurityException;
import java.util.Locale;

public class LoginActivity extends AppCompatGridActivity implements AuthListener, GetUsernameCallback {

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    public static final String URL = "URL";
    @BindView(R.id.tilUsername)
    TextInputLayout mInputUsername;
    // UI references.
    @BindView(R.id.username)
    EditText etUsername;
    @BindView(R.id.password)
    EditText etPassword;
    @BindView(R.id.login_form)
    ConstraintLayout mLoginFormView;
    @BindView(R.id.rlProgressHolder)
    View mProgressView;
    @BindView(R.id.tilPassword)
    TextInputLayout mInputPassword;
    @BindView(R.id.clLoginCoordinator)
    CoordinatorLayout rootLayout;
    @BindView(R.id.tvForgotPassword)
    TextView mTvForgotPassword;
    @BindView(R.id.tvTerms)
    TextView mTerms;
    @BindView(R.id.btnSignIn)
    Button btnSignIn;
    @BindView(R.id.ivLogo)
    ImageView mVwLogo;
    /**
     * Holds the binding created in onCreate, and onDestroy releases it.
     */
    private Unbinder mUnbinder;
    /**
     * Non-null once navigation has started, which makes startMainActivity a once-only step.
     */
    private Intent mainActivityIntent;
    /**
     * onDestroy clears any callbacks or messages still pending on this handler.
     */
    private Handler progressHandler = new Handler();

    @Override
    protected void onNetworkDisconnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUnbinder = ButterKnife.bind(this);
        // The button starts disabled, and the text watchers added next re-enable it only when both
        // fields have text.
        btnSignIn.setEnabled(false);
        addTextListeners();
        prepareSpannableText();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unsubscribe in onStop, so auth callbacks reach this activity only
        // between onStart and onStop.
        getGrid().getConnectionManager().subscribe(this);

        // The answer arrives asynchronously through onGetUsername rather than as a return value.
        getGrid().getConnectionManager().getLastLoggedUsername(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getGrid().getConnectionManager().unsubscribe(this);
    }

    /**
     * Turns the localized terms string into two clickable link ranges, styled without underline in
     * the app's green, that open the terms and privacy pages.
     */
    private void prepareSpannableText() {
        SpannableStringBuilder termsBldr = new SpannableStringBuilder(getResources().getString(R.string.terms_and_condition));

        ClickableSpan terms = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // open website
                MeetingsHelper.openMeetings(LoginActivity.this, "https://company.example/terms-conditions/");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);

                ds.setColor(getResources().getColor(R.color.hospital_green_two));

            }
        };

        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                MeetingsHelper
                        .openMeetings(LoginActivity.this, "https://company.example/privacy-policy/");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(getResources().getColor(R.color.hospital_green_two));
            }
        };

        // The offsets are character indices into the localized string, chosen by language, and any
        // language other than nl or de uses the English ones. For example, with "en" the terms
        // span covers indices 25 to 45 (end 46 is exclusive) and the privacy span runs from 50 to
        // the end of the string. The offsets must fit within the string's length or setSpan
        // throws.
        String locale = Locale.getDefault().getLanguage();
        int start, end, privacyStart;
        switch (locale) {
            case "nl":
                start = 38;
                end = 60 - 1;
                privacyStart = 63 - 1;
                break;
            case "de":
                start = 32;
                end = 52 - 1;
                privacyStart = 54 - 1;
                break;
            case "en":
            default:
                start = 25;
                end = 47 - 1;
                privacyStart = 51 - 1;
                break;
        }


        termsBldr.setSpan(terms, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsBldr.setSpan(privacy, privacyStart, termsBldr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTerms.setText(termsBldr);
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan onClick
        // handlers.
        mTerms.setMovementMethod(LinkMovementMethod.getInstance());
        mTerms.setHighlightColor(getResources().getColor(R.color.hospital_green_two));
    }

    /**
     * Both watchers call the same check after every edit, keeping the button state in step with
     * either field.
     */
    private void addTextListeners() {
        // validation via text change watcher
        // the sign-in button is disabled by default, enabled if both
        // fields are not empty
        etPassword.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                checkLoginButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        etUsername.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                checkLoginButtonState();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    /**
     * Uses the raw, untrimmed length, so a username of only spaces counts as present even though
     * attemptLogin trims it before connecting.
     */
    private void checkLoginButtonState() {
        boolean isUserPresent = etUsername.getText().toString().length() > 0 ? true : false;
        boolean isPasswordPresent = etPassword.getText().toString().length() > 0 ? true : false;
        btnSignIn.setEnabled(isUserPresent && isPasswordPresent);
    }

    /**
     * Pending handler work is removed and the view binding released before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
        super.onDestroy();
    }

    /**
     * Navigation is posted to the main thread because it starts an activity and finishes this one.
     */
    @Override
    public void onConnected() {
        Log.v(TAG, "AuthListener: Connected");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        });

    }

    @Override
    public void onConnecting() {
        Log.v(TAG, "AuthListener: Connecting");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }


    /**
     * In offline mode a disconnect still lets the user into the main screen. Otherwise the login
     * form comes back in place of the progress view.
     */
    @Override
    public void onDisconnected() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getConnectionManager().isOfflineMode()) {
                    startMainActivity();
                } else {
                    showProgress(false);
                }
            }
        });
    }

    /**
     * The button is re-enabled on every error, because attemptLogin disabled it. In offline mode
     * the message is not shown. The null checks cover a post that runs after unbind has cleared
     * the bound fields.
     */
    @Override
    public void onError(final GridError error) {
        Log.e(TAG, "AuthListener error: " + error.getErrorMessage());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (btnSignIn != null) {
                    btnSignIn.setEnabled(true);
                }
                if (getConnectionManager().isOfflineMode()) {
                    return;
                }
                if (rootLayout != null) {
                    Snackbar.make(rootLayout, error.getErrorMessage(), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * One handler serves three ids and dispatches on the clicked view's id. Any other id does
     * nothing.
     */
    @OnClick({R.id.btnSignIn, R.id.tvForgotPassword, R.id.ivLogo})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivLogo: {
                showBuildInfo();
                break;
            }
            case R.id.btnSignIn: {
                attemptLogin();
                break;
            }
            case R.id.tvForgotPassword: {
                forgotPassword();
                break;
            }
        }
    }

    /**
     * Shows a snackbar only when the build is not both production and release. It names the flavor
     * and says "with" crashlytics for release builds and "without" otherwise.
     */
    void showBuildInfo() {
        if (!BuildConfigAppExtensions.isProductionAndRelease()) {
            String message = String.format(
                    "Your environment is %s, %s firebase crashlytics.",
                    BuildConfigAppExtensions.getFlavor(),
                    BuildConfigAppExtensions.isRelease() ? "with" : "without");
            Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The username is trimmed but the password is kept exactly as typed. Disabling the button
     * blocks repeat submissions until onError enables it again.
     */
    void attemptLogin() {
        // Store values at the time of the login attempt.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();

        closeKeyboard();
        btnSignIn.setEnabled(false);
        getGrid().getConnectionManager().connect(username, password, "io.summa.coligo.softphone", "1.2.8");

    }

    void forgotPassword() {

        Snackbar.make(rootLayout, getResources().getString(R.string.not_implemented), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * synchronized plus the intent check means that when onConnected and onDisconnected both reach
     * here, only the first call launches MainActivity and finishes. If the analytics identify call
     * throws, the exception is recorded and the method returns before the intent is set, so a
     * later call tries again.
     */
    private synchronized void startMainActivity() {
        if (mainActivityIntent == null) {
            Log.d(TAG, "startMainActivity() called");

            AuthModel authModel = AuthModelProvider.INSTANCE.getActiveModel();
            if (authModel != null) {
                try {
                    Heap.identify(authModel.getUsername());
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, e.getMessage(), e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return;
                }
            }

            mainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        } else {
            Log.d(TAG, "startMainActivity() already called");
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */

    private void showProgress(final boolean show) {

        // The null checks let this run safely after unbind. Passing false reverses the swap,
        // making the form visible and hiding progress.
        if (mLoginFormView != null)
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        if (mProgressView != null) mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The sign-in button's token identifies this window, which is where the soft keyboard
            // is showing.
            imm.hideSoftInputFromWindow(btnSignIn.getWindowToken(), 0);
        }
    }

    /**
     * Setting the text fires the username watcher, so the button state is rechecked with the
     * prefilled value. The null check covers delivery after unbind.
     */
    @Override
    public void onGetUsername(final String username) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (etUsername != null) {
                    etUsername.setText(username);
                }
            }
        });

    }

}
