/*
 * Shows one onboarding page. `newInstance` packs an image resource, a title, a text and a
 * show-button flag into the argument Bundle, and `onCreateView` inflates the layout, binds the
 * views with ButterKnife and fills them from those arguments. The ready button is shown only when
 * the flag is set. Clicking it stores that onboarding should no longer be shown, asks the hosting
 * `OnboardingActivity` for permissions and finishes that activity. The `Unbinder` obtained in
 * `onCreateView` is released in `onDestroy`.
 */
package io.summa.coligo.softphone.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.summa.coligo.softphone.R;
import io.summa.coligo.softphone.activity.OnboardingActivity;
import io.summa.coligo.softphone.helper.SharedPreferencesAppManager;

import java.security.GeneralSecurityException;

public class OnboardingSlidePageFragment extends Fragment {

    private static final String FRAGMENT_NAME = "OnboardingSlidePageFragment";

    /**
     * Each key is the class's simple name plus a suffix, for example
     * "OnboardingSlidePageFragment.image_res", so it cannot collide with a plain key in the same
     * Bundle.
     */
    public static final String ARGS_IMAGE_RES = OnboardingSlidePageFragment.class.getSimpleName() + ".image_res";
    public static final String ARGS_ONBOARDING_TITLE = OnboardingSlidePageFragment.class.getSimpleName() + ".onboarding_title";
    public static final String ARGS_ONBOARDING_TEXT = OnboardingSlidePageFragment.class.getSimpleName() + ".onboarding_text";
    public static final String ARGS_SHOW_READY = OnboardingSlidePageFragment.class.getSimpleName() + ".show_ready";

    private final String fragmentTag = OnboardingSlidePageFragment.class.getSimpleName();

    /**
     * Set in `onCreateView` and released in `onDestroy`; it stays null if the view was never
     * created.
     */
    private Unbinder mUnbinder;

// ------------------------------------------>

    @BindView(R.id.ivOnboardingImage)
    public ImageView ivOnboardingImage;

    @BindView(R.id.tvOnboardingTitle)
    public TextView tvOnboardingTitle;

    @BindView(R.id.tvOnboardingText)
    public TextView tvOnboardingText;

    @BindView(R.id.btnReady)
    public Button btnReady;

// <------------------------------------------

    public OnboardingSlidePageFragment() {

    }

// ------------------------------------------>

    public static OnboardingSlidePageFragment newInstance(final int imageRes,
                                                          final String title,
                                                          final String text,
                                                          final boolean showButton) {

        // Values travel in the argument Bundle rather than in fields, because Android recreates
        // fragments through the empty constructor and gives the saved arguments back.
        final OnboardingSlidePageFragment fragment = new OnboardingSlidePageFragment();

        final Bundle args = new Bundle();
        args.putInt(ARGS_IMAGE_RES, imageRes);
        args.putString(ARGS_ONBOARDING_TITLE, title);
        args.putString(ARGS_ONBOARDING_TEXT, text);
        args.putBoolean(ARGS_SHOW_READY, showButton);

        fragment.setArguments(args);

        return fragment;
    }

    private int getImageRes(final Bundle bundle) {
        // `Bundle.getInt` returns 0 for a missing key, just as `getString` returns null and
        // `getBoolean` returns false in the getters below.
        return bundle.getInt(ARGS_IMAGE_RES);
    }

    private String getTitle(final Bundle bundle) {
        return bundle.getString(ARGS_ONBOARDING_TITLE);
    }

    private String getText(final Bundle bundle) {
        return bundle.getString(ARGS_ONBOARDING_TEXT);
    }

    private boolean getReady(final Bundle bundle) {
        return bundle.getBoolean(ARGS_SHOW_READY);
    }

// <------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_onboarding,
                container, false);

        // Binding has to come before the view fields are used below, since they are null until
        // ButterKnife assigns them.
        mUnbinder = ButterKnife.bind(this, rootView);

        // A fragment built without `newInstance` has no arguments, so view creation stops here
        // with an exception instead of showing an empty page.
        if (getArguments() == null) {
            throw new IllegalStateException("RedialFragment has no arguments passed. Throw.");
        }

        ivOnboardingImage.setImageResource(getImageRes(getArguments()));
        tvOnboardingTitle.setText(getTitle(getArguments()));
        tvOnboardingText.setText(getText(getArguments()));
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        btnReady.setVisibility(getReady(getArguments()) ? View.VISIBLE : View.GONE);

        return rootView;
    }

// <------------------------------------------

    @OnClick(R.id.btnReady)
    public void readyClicked() {

        // A click that arrives after the fragment is detached, or while the activity is already
        // finishing, does nothing.
        if (getActivity() == null) {
            return;
        }

        if (getActivity().isFinishing()) {
            return;
        }

        try {
            // The order matters: first the preference, then permissions, then finish. If the
            // preference write throws `GeneralSecurityException`, the permission request and
            // finish are skipped and the error is logged and reported to Crashlytics.
            final SharedPreferencesAppManager appManager = new SharedPreferencesAppManager(getActivity());
            // Storing false here is what `PhonebookFragment.loadLocalContacts` later reads to
            // decide whether to initialize its contact provider.
            appManager.setSharedPreference(SharedPreferencesAppManager.PREF_SHOW_ONBOARDING, false);

            ((OnboardingActivity) getActivity()).callPermissions();
            getActivity().finish();

        } catch (GeneralSecurityException exc) {
            Log.e(fragmentTag, exc.getMessage(), exc);
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
    }

// ------------------------------------------>

    @Override
    public void onDestroy() {

        // The null check covers a fragment destroyed before `onCreateView` ever ran.
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }

        super.onDestroy();
    }

// <------------------------------------------

}
