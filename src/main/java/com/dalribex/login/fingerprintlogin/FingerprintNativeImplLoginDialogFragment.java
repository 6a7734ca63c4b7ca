package com.dalribex.login.fingerprintlogin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.inject.Inject;

import browser.AnimationUtils;
import browser.DimensionUtils;

import app.injection.LoginFragmentInjector;

import com.paddypower.sportsbook.u.inhouse.R;
import com.dalribex.login.LoginFragmentBase;

import analytics.AnalyticsTracker;
import settings.AppSettings;
import network.ConnectivityChecker;
import resources.ColorResolver;

public class FingerprintNativeImplLoginDialogFragment extends LoginFragmentBase {
    @BindView
    protected RelativeLayout mFingerprintContainerLayout;
    @BindView
    protected TextView mFingerprintTitleText;
    @BindView
    protected TextView mFingerprintContentText;
    @BindView
    protected TextView mFingerprintNegativeButton;
    @BindView
    protected TextView mFingerprintPositiveButton;
    @BindView
    protected ProgressBar mFingerprintProgressBar;
    @BindView
    protected ImageSwitcher mFingerprintStatusIcon;
    @BindView
    protected TextSwitcher mFingerprintStatusText;
    @BindViews
    protected List<View> mDefaultDialogViews;
    @BindViews
    protected List<View> mStatusDialogViews;
    @Inject
    AnalyticsTracker analyticsTracker;
    private int currentStatus;
    /**
     * This counts starts of iconAnimatorSet, including the restarts made by its own listener.
     */
    private int animationStartCount;
    private AnimatorSet iconAnimatorSet;
    Bundle savedBundle;
    int dialogMode = 0;

    /**
     * ViewCollections.set applies this to each view of a bound list, and the index is not used.
     */
    private final Setter<View, Integer> visibilitySetter = (view, visibility, index) -> setViewVisibility(view, visibility, index);

    private static void setViewVisibility(View view, Integer visibility, int index) {
        view.setVisibility(visibility);
    }

    @Override
    protected void inject(LoginFragmentInjector injector) {
        injector.injectFingerprintNativeFragment(this);
    }

    /**
     * The bundle is kept so N0 can pass the same bundle to W1 again.
     */
    public FingerprintNativeImplLoginDialogFragment(Bundle bundle, int mode) {
        savedBundle = bundle;
        dialogMode = mode;
        W1(bundle);
        y2(false);
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);
        // The mode given at construction picks the path, and a mode matching none of the constants
        // leaves the dialog as inflated.
        if(dialogMode == PinLoginCallback.MODE_POSITIVE_ACTION) {
            handlePositiveClick();
        } else if(dialogMode == PinLoginCallback.MODE_NEGATIVE_ACTION) {
            showPasswordFallback();
        } else if(dialogMode == PinLoginCallback.MODE_SENSOR_DISABLED) {
            // State 42 is set first so that handlePositiveClick sees currentStatus 42 and, when
            // online, goes to o2(). The flags are dispatched after that call returns.
            setState(42);
            handlePositiveClick();
            dispatchFlags(true, false, true, false);
        } else if(dialogMode == PinLoginCallback.MODE_AUTHENTICATE) {
            setupSwitchers();
            setupIconAnimation();
            // Views and texts are laid out for the initial state before any network call. Only
            // states 30 and 40 start a request here.
            setState(initialLayoutState);
            switch (initialLayoutState) {
                case 30:
                    // When offline, no PIN is generated or stored, and the no-connection error is
                    // shown instead.
                    if (!ConnectivityChecker.isConnected()) {
                        showState(51, "NO_INTERNET_CONNECTION");
                        return;
                    }
                    generateAndSubmitPin();
                    break;
                case 40:
                    retryIfConnected();
                    break;
            }
        }
    }

    @Override
    protected void dispatchFlags(final Boolean finished, final Boolean cancelled, final Boolean back,
                                 final boolean shouldUpdateState) {
        super.dispatchFlags(finished, cancelled, back, shouldUpdateState);
    }

    @Override
    public void N0(Bundle savedInstanceState) {
        super.N0(savedInstanceState);
        W1(savedBundle);
        y2(false);
        d2(true);
        A2(1, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
        return view;
    }

    private View createIconView() {
        ImageView imageView = new ImageView(L());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    private View createTextView() {
        return new TextView(L());
    }

    private void setupSwitchers() {
        // ViewSwitcher holds at most two children and setFactory adds both, so this null check
        // keeps a second run of H0 from adding more and throwing.
        if (mFingerprintStatusIcon.getCurrentView() == null) {
            mFingerprintStatusIcon.setFactory(() -> createIconView());
            AnimationUtils.setFadeAnimations(mFingerprintStatusIcon, 0f, 1f, 250);
        }

        if (mFingerprintStatusText.getCurrentView() == null) {
            mFingerprintStatusText.setFactory(() -> createTextView());
            AnimationUtils.setFadeAnimations(mFingerprintStatusText, 0f, 1f, 250);
        }
    }

    private void setupIconAnimation() {
        iconAnimatorSet = new AnimatorSet();

        int moveAmount = DimensionUtils.dpToPx(5);

        ObjectAnimator rightAnimation = AnimationUtils.createShakeAnimator(mFingerprintStatusIcon, moveAmount, 70, 30);
        ObjectAnimator leftAnimation = AnimationUtils.createTranslateAnimator(mFingerprintStatusIcon, 0, 100);
        iconAnimatorSet.play(rightAnimation).before(leftAnimation);

        // Replays the animation until it has been started three times
        iconAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationStartCount++;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Calling start() from onAnimationEnd fires onAnimationStart again, so the count
                // goes 1, 2, 3 and the set plays three times in all. The count is a field and is
                // not reset here, so a set rebuilt by a later call continues from the old count.
                if (animationStartCount < 3) {
                    iconAnimatorSet.start();
                }
            }
        });
    }

    // Creates a six-digit PIN, stores it and registers it
    private void generateAndSubmitPin() {
        // SecureRandom keeps the generated PIN unpredictable.
        Random random = new SecureRandom();
        // nextInt(1000000) gives 0 to 999999 and %06d pads with zeros, so 4821 becomes "004821"
        // and the PIN always has six digits.
        String randomPin = String.format(Locale.getDefault(), "%06d", random.nextInt(1000000));

        // The PIN is stored before it is registered, and retryIfConnected reads it back from
        // storage, so the value sent by loginWithPin is the one registered here.
        getLoginStorage().setPin(randomPin);
        getPinLoginController().registerPin(randomPin);
    }

    private void retryIfConnected() {
        // When offline, no login request is sent.
        if (!ConnectivityChecker.isConnected()) {
            showState(51, "NO_INTERNET_CONNECTION");
            return;
        }

        setState(60);

        // This logs in with the PIN saved by generateAndSubmitPin, together with
        // currentWebViewUrl.
        getPinLoginController().loginWithPin(getLoginStorage().getPin(), currentWebViewUrl);
    }

    // Error codes for which the setup flow offers a retry
    private boolean isRetryableError(String error) {
        return error.equals("INCORRECT_PIN")
                || error.equals("EXPIRED_PIN_FOUND")
                || error.equals("SESSION_MISMATCH")
                || error.equals("PIN_DELETED")
                || error.equals("INVALID_SESSION")
                || error.equals("INTERNAL_ERROR")
                || error.equals("INPUT_VALIDATION_ERROR")
                || error.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED")
                || error.equals("NO_INTERNET_CONNECTION")
                || error.equals("UNRECOGNIZED_DEVICE")
                || error.equals("GENERIC_ERROR")
                || error.equals("INVALID_PIN");
    }

    private void updateVisibility(int status, String errorCode) {
        switch (status) {
            case 51:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                // In setup mode, an error outside the retryable list hides the positive button,
                // and updateTexts labels the negative button OK, so the negative button is the
                // only way out.
                if (AppSettings.isSetupMode() && !isRetryableError(errorCode)) {
                    mFingerprintPositiveButton.setVisibility(View.GONE);
                }
                break;
            case 41:
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            case 60:
                // State 60 hides the whole container and leaves only the progress bar.
                mFingerprintContainerLayout.setVisibility(View.GONE);
                mFingerprintProgressBar.setVisibility(View.VISIBLE);
                break;
            case 31:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                mFingerprintContentText.setVisibility(View.GONE);
                mFingerprintNegativeButton.setVisibility(View.GONE);

                break;
            case 42:
                // State 42 returns to the default layout, and clearAnimation stops any fade still
                // running on the switchers.
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.GONE);
                ViewCollections.set(mDefaultDialogViews, visibilitySetter, View.VISIBLE);
                mFingerprintProgressBar.setVisibility(View.GONE);

                mFingerprintStatusIcon.clearAnimation();
                mFingerprintStatusText.clearAnimation();
                break;
        }
    }

    private void updateTexts(int status, String errorCode) {
        switch (status) {
            case 42:
                mFingerprintTitleText.setText(R.string.login_fingerprint_error_title);
                // two_newlines_between_strings must take two string placeholders, and the
                // sensor-disabled text goes first.
                mFingerprintContentText.setText(String.format(m0(R.string.two_newlines_between_strings),
                        m0(R.string.login_fingerprint_sensor_disable),
                        m0(R.string.login_fingerprint_go_to_az_menu)));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            case 31:
                mFingerprintTitleText.setText(R.string.login_fingerprint_activated_title);
                mFingerprintStatusText.setText(m0(R.string.login_fingerprint_success_activated_status));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            case 41:
                mFingerprintStatusText.setText(m0(R.string.login_fingerprint_not_recognised_status));
                break;
            case 51:
                mFingerprintTitleText.setText(AppSettings.isSetupMode() ? R.string.setup_fingerprint_title : R.string.login_fingerprint_title);
                mFingerprintContentText.setText(getErrorContent(errorCode));
                mFingerprintStatusText.setText(getErrorStatus(errorCode));
                // Retryable setup errors relabel the positive button Retry, and
                // handlePositiveClick then starts over with a new PIN from state 51.
                if (AppSettings.isSetupMode() && isRetryableError(errorCode)) {
                    mFingerprintPositiveButton.setText(R.string.action_retry);
                } else if (AppSettings.isSetupMode()) {
                    mFingerprintNegativeButton.setText(R.string.login_button_ok);
                }
                break;
        }
    }

    private CharSequence getErrorContent(String error) {
        String content;
        // A switch on a String throws on null, and each shown caller passes a non-null code. Setup
        // mode is read again on every call.
        switch (error) {
            case "INCORRECT_PIN":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_incorrect_error_content) :
                        m0(R.string.login_fingerprint_incorrect_error_content);
                break;

            case "EXPIRED_PIN_FOUND":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_expired_error_content) :
                        m0(R.string.login_fingerprint_expired_error_content);
                break;

            case "PIN_DELETED":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_deleted_error_content) :
                        m0(R.string.login_fingerprint_deleted_error_content);
                break;

            case "INTERNAL_ERROR":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_internal_error_content) :
                        m0(R.string.login_fingerprint_internal_error_content);
                break;

            case "SESSION_MISMATCH":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_session_mismatch_error_content) :
                        m0(R.string.login_fingerprint_session_mismatch_error_content);
                break;

            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_threshold_exceeded_error_content) :
                        m0(R.string.login_fingerprint_threshold_exceeded_error_content);
                break;

            case "UNAUTHORIZED_ACCOUNT":
                // Both strings are formats and must hold one placeholder, which is filled with
                // entity_name.
                content = AppSettings.isSetupMode() ?
                        String.format(m0(R.string.setup_fingerprint_unauthorized_account_error_content), m0(R.string.entity_name)) :
                        String.format(m0(R.string.login_fingerprint_unauthorized_account_error_content), m0(R.string.entity_name));
                break;

            case "INVALID_PIN":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_invalid_error_content) :
                        m0(R.string.login_fingerprint_invalid_error_content);
                break;

            case "INVALID_USERNAME":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_invalid_username_error_content) :
                        m0(R.string.login_fingerprint_invalid_username_error_content);
                break;

            case "ACCOUNT_LOCKED":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_account_locked_error_content) :
                        m0(R.string.login_fingerprint_account_locked_error_content);
                break;

            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_password_change_error_content) :
                        m0(R.string.login_fingerprint_password_change_error_content);
                break;

            case "INVALID_SESSION":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_invalid_session_error_content) :
                        m0(R.string.login_fingerprint_invalid_session_error_content);
                break;

            case "NO_INTERNET_CONNECTION":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_no_connection_error_content) :
                        m0(R.string.login_fingerprint_no_connection_error_content);
                break;

            case "UNRECOGNIZED_DEVICE":
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_unrecognized_device_error_content) :
                        m0(R.string.login_fingerprint_unrecognized_device_error_content);
                break;

            case "INPUT_VALIDATION_ERROR":
                 content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_input_validation_error_content) :
                        m0(R.string.login_fingerprint_input_validation_error_content);
                 break;

            // GENERIC_ERROR and any unlisted code fall to the default. getErrorStatus lists the
            // same fifteen codes, so a new code needs a case in both switches.
            default:
                content = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_generic_error_content) :
                        m0(R.string.login_fingerprint_generic_error_content);
                break;
        }

        return content;
    }

    private CharSequence getErrorStatus(String error) {
        String status;
        switch (error) {
            case "INCORRECT_PIN":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_incorrect_error_status) :
                        m0(R.string.login_fingerprint_incorrect_error_status);
                break;
            case "INTERNAL_ERROR":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_internal_error_status) :
                        m0(R.string.login_fingerprint_internal_error_status);
                break;
            case "SESSION_MISMATCH":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_session_mismatch_error_status) :
                        m0(R.string.login_fingerprint_session_mismatch_error_status);
                break;
            case "EXPIRED_PIN_FOUND":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_expired_error_status) :
                        m0(R.string.login_fingerprint_expired_error_status);
                break;
            case "INVALID_USERNAME":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_invalid_username_error_status) :
                        m0(R.string.login_fingerprint_invalid_username_error_status);
                break;
            case "ACCOUNT_LOCKED":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_account_locked_error_status) :
                        m0(R.string.login_fingerprint_account_locked_error_status);
                break;
            case "UNAUTHORIZED_ACCOUNT":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_unauthorized_account_error_status) :
                        m0(R.string.login_fingerprint_unauthorized_account_error_status);
                break;
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_password_change_error_status) :
                        m0(R.string.login_fingerprint_password_change_error_status);
                break;
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_threshold_exceeded_error_status) :
                        m0(R.string.login_fingerprint_threshold_exceeded_error_status);
                break;
            case "INVALID_PIN":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_invalid_error_status) :
                        m0(R.string.login_fingerprint_invalid_error_status);
                break;
            case "INVALID_SESSION":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_invalid_session_error_status) :
                        m0(R.string.login_fingerprint_invalid_session_error_status);
                break;
            case "PIN_DELETED":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_deleted_error_status) :
                        m0(R.string.login_fingerprint_deleted_error_status);
                break;
            case "NO_INTERNET_CONNECTION":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_no_connection_error_status) :
                        m0(R.string.login_fingerprint_no_connection_error_status);
                break;
            case "UNRECOGNIZED_DEVICE":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_unrecognized_device_error_status) :
                        m0(R.string.login_fingerprint_unrecognized_device_error_status);
                break;
            case "INPUT_VALIDATION_ERROR":
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_input_validation_error_status) :
                        m0(R.string.login_fingerprint_input_validation_error_status);
                break;
            default:
                status = AppSettings.isSetupMode() ?
                        m0(R.string.setup_fingerprint_generic_error_status) :
                        m0(R.string.login_fingerprint_generic_error_status);
                break;
        }

        return status;
    }

    private void setState(int state) {
        showState(state, null);
    }

    private void showState(int state, final String errorCode) {
        currentStatus = state;
        updateVisibility(state, errorCode);

        // State 60 keeps the texts of the previous state, and only the visibility changes.
        if (state != 60) {
            updateTexts(state, errorCode);
        }

        switch (state) {
            case 51:
            case 41:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_error);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ColorResolver.getColor(q2().getContext(), R.color.fingerprint_status_error_color));
                break;
            case 31:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_activated);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ColorResolver.getColor(q2().getContext(), R.color.fingerprint_success_color));
                break;
        }
    }

    public void showPasswordFallback() {
        // Back is set only outside setup mode, and the negative button sends the same flags.
        dispatchFlags(false, false, !(AppSettings.isSetupMode()), true);
    }

    public void handlePositiveClick() {
        // Connectivity is checked before any state test, so even the OK press in state 31 or 42
        // shows the no-connection error while offline.
        if (!ConnectivityChecker.isConnected()) {
            showState(51, "NO_INTERNET_CONNECTION");
            return;
        }

        // This is the Retry path that updateTexts offers. In setup mode, from state 51 or 30 the
        // dialog goes back to initialLayoutState, and a new PIN is generated, stored and
        // registered, replacing the previous one.
        if (AppSettings.isSetupMode() && (currentStatus == 51 || currentStatus == 30)) {
            setState(initialLayoutState);
            generateAndSubmitPin();
            return;
        }

        // States 31 and 42 end at o2() and skip the analytics event and flag dispatch below.
        if (currentStatus == 31 || currentStatus == 42) {
            o2();
            return;
        }
        // Any other state counts as choosing the password login, then dispatches finished and
        // back.
        analyticsTracker.trackEvent("clicked",
                m0(R.string.ga_use_password_fingerprint_label),
                m0(R.string.ga_fingerprint_cd3));
        dispatchFlags(true, false, true, true);
    }

    @Override
    public void d1() {
        super.d1();
    }

    @Override
    public void onAuthenticated() {
        // The success state is shown before the base class handles authentication.
        openPage("fingerprint");
        setState(31);
        super.onAuthenticated();
        String first = "";
        if(getLoginStorage().isFirstSetup()) {
            first = m0(R.string.ga_first_setup_label);
        }
        // The label stays empty unless this is the first setup.
        analyticsTracker.trackEvent("completed touch set up",
                first,
                m0(R.string.ga_fingerprint_cd3));
    }

    @Override
    public void onError(final String errorCode) {
        if(!AppSettings.isSetupMode() && errorCode != null) {
            isRetryableError(errorCode);
        }
        // A null error code is handled as a failed request, which ends with GENERIC_ERROR shown.
        if (errorCode == null) {
            onRequestFailed();
            return;
        } else {
            showState(51, errorCode);
            // Threshold-exceeded and PIN-deleted errors are tracked as "submission error", and
            // outside setup mode they also dispatch the finished flag without back. Every other
            // code is tracked as blocked set up or blocked login.
            if(!(errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorCode.equals("PIN_DELETED"))) {
                analyticsTracker.trackEvent(AppSettings.isSetupMode() ? "touch set up blocked" : "touch login blocked",
                        errorCode,
                        m0(R.string.ga_fingerprint_cd3));
            } else {
                if(!AppSettings.isSetupMode()) {
                    dispatchFlags(true, false, false, false);
                }
                analyticsTracker.trackEvent("submission error",
                        m0(R.string.ga_fingerprint_label),
                        m0(R.string.ga_fingerprint_cd3));
            }

        }

    }

    @Override
    public void i1() {
        super.i1();
        // Outside setup mode this retries the PIN login, which needs a connection.
        if(!AppSettings.isSetupMode()) {
            retryIfConnected();
        }

    }

    @Override
    public void onRequestFailed() {
        // The showState below still runs after the retry, so the dialog ends in state 51 with
        // GENERIC_ERROR even when retryIfConnected has just set state 60 and sent a login.
        if(!AppSettings.isSetupMode()) {
            retryIfConnected();
        }
        showState(51, "GENERIC_ERROR");
    }

    @OnClick
    protected void onNegativeButtonClicked() {
        dispatchFlags(false, false, !(AppSettings.isSetupMode()), true);
    }

    @OnClick
    protected void onPositiveButtonClicked() {
        handlePositiveClick();
    }


}
