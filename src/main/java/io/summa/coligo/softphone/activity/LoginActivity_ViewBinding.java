/*
 * Binds a LoginActivity's layout views to its fields with Butter Knife and sends clicks from the
 * sign-in button, the logo and the forgot-password text to the activity's onClick. The constructor
 * looks up each view by id under a root view. A missing id or a view of the wrong class makes the
 * lookup throw. unbind later nulls the same fields and detaches the three listeners. The three
 * clickable views are also kept in this object, so unbind can still reach them after the target
 * has been cleared. Build the binding after the layout is set, and call unbind only once.
 */
package io.summa.coligo.softphone.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

import io.summa.coligo.softphone.R;

public class LoginActivity_ViewBinding implements Unbinder {
    /**
     * The activity whose fields are filled in; unbind sets this to null, and a second unbind call
     * detects that.
     */
    private LoginActivity target;

    /**
     * The clickable views are held here as well as on the target, so unbind can remove their
     * listeners.
     */
    private View btnSignInView;
    private View ivLogoView;
    private View tvForgotPasswordView;

    /**
     * Searches from the window's decor view, so the activity must already have called
     * setContentView or every lookup fails.
     */
    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * source is the root searched for every id; target is final so the anonymous listeners below
     * can capture it.
     */
    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent under source or the view has another class; the
        // quoted text names the field in that error.
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.clLoginCoordinator, "field 'rootLayout'", CoordinatorLayout.class);
        target.etUsername = Utils.findRequiredViewAsType(source, R.id.username,  "field 'etUsername'", EditText.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.password,  "field 'etPassword'", EditText.class);

        // Fetched as a plain View first, so the same instance can be cast into the field and also
        // given the listener.
        View signInView = Utils.findRequiredView(source, R.id.btnSignIn, "field 'btnSignIn' and method 'onClick'");
        target.btnSignIn = Utils.castView(signInView, R.id.btnSignIn, "field 'btnSignIn'", Button.class);
        btnSignInView = signInView;
        // DebouncingOnClickListener ignores repeat clicks until the main thread has handled the
        // first one, so a double tap on sign-in reaches onClick once.
        signInView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // All three clickable views share the activity's single onClick, which must tell
                // them apart by the view passed in.
                target.onClick(clickedView);
            }
        });

        target.mLoginFormView = Utils.findRequiredViewAsType(source, R.id.login_form,  "field 'mLoginFormView'", ConstraintLayout.class);

        View logoView = Utils.findRequiredView(source, R.id.ivLogo, "field 'mVwLogo' and method 'onClick'");
        target.mVwLogo = Utils.castView(logoView, R.id.ivLogo, "field 'mVwLogo'", ImageView.class);
        ivLogoView = logoView;
        logoView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });

        target.mInputUsername = Utils.findRequiredViewAsType(source, R.id.tilUsername, "field 'mInputUsername'", TextInputLayout.class);
        target.mInputPassword = Utils.findRequiredViewAsType(source, R.id.tilPassword, "field 'mInputPassword'", TextInputLayout.class);
        target.mTerms = Utils.findRequiredViewAsType(source, R.id.tvTerms, "field 'mTerms'", TextView.class);

        View forgotPasswordView = Utils.findRequiredView(source, R.id.tvForgotPassword, "field 'mTvForgotPassword' and method 'onClick'");
        target.mTvForgotPassword = Utils.castView(forgotPasswordView, R.id.tvForgotPassword, "field 'mTvForgotPassword'", TextView.class);
        tvForgotPasswordView = forgotPasswordView;
        forgotPasswordView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });

        // Bound without a type check, so any view class with this id is accepted.
        target.mProgressView = Utils.findRequiredView(source, R.id.rlProgressHolder, "field 'mProgressView'");
    }


    @Override
    public void unbind() {
        LoginActivity target = this.target;
        // A second unbind throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so any later unbind call hits the check above.
        this.target = null;

        target.rootLayout = null;
        target.etUsername = null;
        target.etPassword = null;
        target.btnSignIn = null;

        target.mLoginFormView = null;
        target.mVwLogo = null;

        target.mInputUsername = null;
        target.mInputPassword = null;
        target.mTerms = null;
        target.mTvForgotPassword = null;

        target.mProgressView = null;

        // Listeners are removed as well as fields nulled, because each anonymous listener holds
        // the activity and would keep it reachable from its view.
        btnSignInView.setOnClickListener(null);
        btnSignInView= null;

        ivLogoView.setOnClickListener(null);
        ivLogoView = null;

        tvForgotPasswordView.setOnClickListener(null);
        tvForgotPasswordView = null;
    }
}
