/*
 * Runs a fingerprint login and setup dialog whose behaviour is picked by a mode stored in its
 * arguments bundle. The constructor stores the mode, onCreate reads it back, and onActivityCreated
 * branches on it: use-password, cancel, lockout, or (for the succeeded mode) preparing the status
 * switchers and then either registering a fresh PIN or resubmitting the stored one. Screen state
 * is a numeric code kept in currentStatus and applied through showState, which updates visibility,
 * texts, icon and status colour together. The callbacks onAuthenticated, onError and
 * onRequestFailed move the dialog to state 31 or 51. Button clicks and onResume lead back into
 * handlePositiveClick or retryIfConnected. Error codes map to setup or login strings according to
 * AppSettings.isSetupMode().
 */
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

import androidx.core.content.ContextCompat;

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

import app.R;
import com.dalribex.login.LoginFragmentBase;

import analytics.AnalyticsTracker;
import settings.AppSettings;
import network.ConnectivityChecker;

/**
 * States used here: initialLayoutState supplies 30 or 40 as a starting point, 60 shows only the
 * progress bar, 31 and 51 show the status views with the success or error look, 41 shows the
 * status views with the error look, and 42 shows the default view set.
 */
public class FingerprintNativeImplLoginDialogFragment extends LoginFragmentBase {
    /**
     * Hidden only directly in state 60; it also belongs to both view lists, so states 31, 41, 42
     * and 51 make it visible again.
     */
    @BindView(R.id.fingerprint_container)
    protected RelativeLayout mFingerprintContainerLayout;
    @BindView(R.id.text_fingerprint_dialog_title)
    protected TextView mFingerprintTitleText;
    @BindView(R.id.text_fingerprint_dialog_content)
    protected TextView mFingerprintContentText;
    @BindView(R.id.button_fingerprint_negative)
    protected TextView mFingerprintNegativeButton;
    @BindView(R.id.button_fingerprint_positive)
    protected TextView mFingerprintPositiveButton;
    @BindView(R.id.progress_bar_fingerprint_dialog)
    protected ProgressBar mFingerprintProgressBar;
    @BindView(R.id.image_fingerprint_icon)
    protected ImageSwitcher mFingerprintStatusIcon;
    @BindView(R.id.text_fingerprint_status)
    protected TextSwitcher mFingerprintStatusText;
    /**
     * Four views shown in state 42. The icon, status text and negative button are left out, so
     * state 42 shows the title, container, content and positive button only.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.button_fingerprint_positive})
    protected List<View> mDefaultDialogViews;
    /**
     * Holds the four default views plus the icon, status text and negative button. States 51, 41
     * and 31 make every view in it visible, and state 42 hides every view in it.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.image_fingerprint_icon, R.id.text_fingerprint_status, R.id.button_fingerprint_negative, R.id.button_fingerprint_positive})
    protected List<View> mStatusDialogViews;
    /**
     * Filled by injectDependencies. It must be set before handlePositiveClick, onAuthenticated or
     * onError log an event.
     */
    @Inject
    AnalyticsTracker analyticsTracker;
    /**
     * The last state passed to showState, starting at 0. handlePositiveClick and onResume read it
     * to choose a path. It is not written to any bundle; setRetainInstance(true) keeps it across
     * configuration changes.
     */
    private int currentStatus;
    /**
     * Incremented on every start of iconAnimatorSet and compared with 3 when the set ends.
     */
    private int animationStartCount;
    private AnimatorSet iconAnimatorSet;
    Bundle savedBundle;
    /**
     * Zero until a constructor or onCreate sets it. Zero is compared against the request-code
     * constants in onActivityCreated like any other value.
     */
    int dialogMode = 0;

    /**
     * ViewCollections.set calls this once per view in a list with the same visibility constant;
     * the index argument is not used.
     */
    private final Setter<View, Integer> visibilitySetter = (view, visibility, index) -> setViewVisibility(view, visibility, index);

    private static void setViewVisibility(View view, Integer visibility, int index) {
        view.setVisibility(visibility);
    }

    @Override
    protected void injectDependencies(LoginFragmentInjector injector) {
        // Hands this instance to the injector, which is where analyticsTracker gets its value.
        injector.injectFingerprintNativeFragment(this);
    }

    /**
     * The system re-creates the dialog through this constructor and gives it back its arguments,
     * which onCreate reads the mode from.
     */
    public FingerprintNativeImplLoginDialogFragment() {
    }

    /**
     * The bundle is kept so onCreate can pass the same bundle to setArguments again; it carries the
     * mode too.
     */
    public FingerprintNativeImplLoginDialogFragment(Bundle bundle, int mode) {
        savedBundle = bundle;
        dialogMode = mode;
        // The key must match the one read in onCreate. Storing the mode here is what lets an
        // instance re-created through the no-argument constructor recover it.
        bundle.putInt("KEY_DIALOG_MODE", mode);
        setArguments(bundle);
        // A non-cancelable dialog ignores back presses and outside touches, so only dismiss() or
        // the dispatched flags close it. onCreate repeats this call for re-created instances.
        setCancelable(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The mode given at construction (kept in the arguments) picks the path, and a mode
        // matching none of the constants leaves the dialog as inflated.
        if(dialogMode == FingerprintLoginHandler.requestCodeUsePassword) {
            handlePositiveClick();
        } else if(dialogMode == FingerprintLoginHandler.requestCodeCancelled) {
            cancelLogin();
        } else if(dialogMode == FingerprintLoginHandler.requestCodeLockout) {
            // State 42 is set first so that handlePositiveClick sees currentStatus 42 and, when
            // online, goes to dismiss(). The flags are dispatched after that call returns.
            setState(42);
            handlePositiveClick();
            dispatchFlags(true, false, true, false);
        } else if(dialogMode == FingerprintLoginHandler.requestCodeSucceeded) {
            // This must come before any showState that reaches the icon switch. showState casts
            // the text switcher's current view to TextView, and without a factory that view is
            // null, which fails in states 31, 41 and 51.
            setupSwitchers();
            setupIconAnimation();
            // Values 30 and 40 match no case in updateVisibility, updateTexts or the icon switch.
            // This call therefore only records currentStatus and leaves the inflated layout as it
            // is.
            setState(initialLayoutState);
            // With 30 and no connection, the dialog shows error 51 and stops; when online it
            // registers a new PIN. With 40 it resubmits the stored PIN. Any other initial state
            // does nothing more.
            switch (initialLayoutState) {
                case 30:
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
    protected void dispatchFlags(final Boolean cookieReceived, final Boolean isAuthenticated, final Boolean isSSOPage,
                                 final boolean shouldFinishView) {
        // Only forwards to the base class with the same four values.
        super.dispatchFlags(cookieReceived, isAuthenticated, isSSOPage, shouldFinishView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate. If the key is absent, Bundle.getInt returns 0.
        savedBundle = getArguments();
        dialogMode = savedBundle.getInt("KEY_DIALOG_MODE");
        setArguments(savedBundle);
        // This flag is read back by every AppSettings.isSetupMode() call in this class. It decides
        // setup or login strings, retry handling and which flags are dispatched.
        AppSettings.setSetupMode(initialLayoutState == 30);
        setCancelable(false);
        // A retained instance keeps its fields across configuration changes. onCreate then runs
        // once, but onActivityCreated runs again after each change and repeats the mode branch.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
    }

    private View createIconView() {
        ImageView imageView = new ImageView(getContext());
        // The ImageSwitcher is a FrameLayout, so FrameLayout params with MATCH_PARENT make each
        // image fill the switcher.
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    private View createTextView() {
        // showState relies on these plain TextViews when it casts the switcher's current view to
        // set the status colour.
        return new TextView(getContext());
    }

    private void setupSwitchers() {
        // ViewSwitcher holds at most two children and setFactory adds both, so this null check
        // keeps a second run of onActivityCreated from adding more and throwing.
        if (mFingerprintStatusIcon.getCurrentView() == null) {
            mFingerprintStatusIcon.setFactory(() -> createIconView());
            // Both switchers fade from 0 to 1 with 250 as the duration argument when their content
            // changes.
            AnimationUtils.setFadeAnimations(mFingerprintStatusIcon, 0f, 1f, 250);
        }

        if (mFingerprintStatusText.getCurrentView() == null) {
            mFingerprintStatusText.setFactory(() -> createTextView());
            AnimationUtils.setFadeAnimations(mFingerprintStatusText, 0f, 1f, 250);
        }
    }

    private void setupIconAnimation() {
        // A new set is built on each succeeded-mode run, and the listener below refers to the
        // field. A restart therefore always uses the latest set.
        iconAnimatorSet = new AnimatorSet();

        // Converts 5 dp into pixels, so the shake distance looks the same across screen densities.
        int moveAmount = DimensionUtils.dpToPx(5);

        ObjectAnimator rightAnimation = AnimationUtils.createShakeAnimator(mFingerprintStatusIcon, moveAmount, 70, 30);
        ObjectAnimator leftAnimation = AnimationUtils.createTranslateAnimator(mFingerprintStatusIcon, 0, 100);
        // The shake runs first, and the translation back to 0 starts only when it ends.
        iconAnimatorSet.play(rightAnimation).before(leftAnimation);

        // Replays the animation until it has been started three times
        iconAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationStartCount++;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Starting from a count of 0, the first start makes it 1 and the end restarts the
                // set. The second start makes it 2 and the set restarts again. The third start
                // makes it 3, so the third end stops: three plays in total.
                if (animationStartCount < 3) {
                    iconAnimatorSet.start();
                }
            }
        });
    }

    // Creates a six-digit PIN, stores it and registers it
    private void generateAndSubmitPin() {
        Random random = new SecureRandom();
        // nextInt(1000000) yields a value from 0 to 999999, and %06d pads it to six digits, so
        // 4821 becomes "004821". Locale.ROOT keeps the digits ASCII on every device locale.
        String randomPin = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));

        // The PIN is stored before it is registered, and retryIfConnected reads it back from
        // storage, so the value sent by submitPin is the one registered here.
        getLoginStore().setPin(randomPin);
        getPresenter().checkAuthentication(randomPin);
    }

    /**
     * Resubmits the stored PIN rather than generating a new one. When offline, it shows error 51
     * instead of sending anything.
     */
    private void retryIfConnected() {
        if (!ConnectivityChecker.isConnected()) {
            showState(51, "NO_INTERNET_CONNECTION");
            return;
        }

        // State 60 hides the container and shows the progress bar before the request goes out.
        // showState skips text updates for 60, so the earlier texts stay in place underneath.
        setState(60);

        // currentWebViewUrl comes from the base class and is sent together with the stored PIN.
        getPresenter().submitPin(getLoginStore().getPin(), currentWebViewUrl);
    }

    // Error codes for which the setup flow offers a retry
    private boolean isRetryableError(String error) {
        // error.equals needs a non-null code. Every caller shown passes a literal or the non-null
        // branch of onError. UNAUTHORIZED_ACCOUNT, INVALID_USERNAME, ACCOUNT_LOCKED and
        // ACCOUNT_PENDING_PASSWORD_CHANGE are not listed, so in setup mode they end the flow
        // without a retry.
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

    /**
     * Only states 51, 41, 60, 31 and 42 change visibility. Any other value leaves every view as it
     * is.
     */
    private void updateVisibility(int status, String errorCode) {
        switch (status) {
            case 51:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                // In setup mode, ACCOUNT_LOCKED hides the positive button, and updateTexts
                // relabels the negative one as OK, leaving cancel as the only action.
                // INCORRECT_PIN keeps the positive button, labelled Retry. Outside setup mode the
                // positive button always stays visible.
                if (AppSettings.isSetupMode() && !isRetryableError(errorCode)) {
                    mFingerprintPositiveButton.setVisibility(View.GONE);
                }
                break;
            case 41:
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            case 60:
                // Only the container and progress bar change here. Title, content and buttons keep
                // whatever visibility the previous state gave them.
                mFingerprintContainerLayout.setVisibility(View.GONE);
                mFingerprintProgressBar.setVisibility(View.VISIBLE);
                break;
            case 31:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                // These are hidden after the whole list is made visible. The success screen
                // therefore shows title, container, icon, status text and the positive button.
                mFingerprintContentText.setVisibility(View.GONE);
                mFingerprintNegativeButton.setVisibility(View.GONE);

                break;
            case 42:
                // The order matters because the two lists overlap. Showing the defaults first and
                // then hiding the status list would hide all four default views as well.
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
                // The resource supplies a format that joins the two message strings into one
                // content text.
                mFingerprintContentText.setText(String.format(getString(R.string.two_newlines_between_strings),
                        getString(R.string.login_fingerprint_sensor_disable),
                        getString(R.string.login_fingerprint_go_to_az_menu)));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            case 31:
                mFingerprintTitleText.setText(R.string.login_fingerprint_activated_title);
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_success_activated_status));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            case 41:
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_not_recognised_status));
                break;
            case 51:
                // In state 51 the title, content and status texts are always replaced. The button
                // labels change only in setup mode, and outside setup mode they keep their earlier
                // texts.
                mFingerprintTitleText.setText(AppSettings.isSetupMode() ? R.string.setup_fingerprint_title : R.string.login_fingerprint_title);
                mFingerprintContentText.setText(getErrorContent(errorCode));
                mFingerprintStatusText.setText(getErrorStatus(errorCode));
                if (AppSettings.isSetupMode() && isRetryableError(errorCode)) {
                    mFingerprintPositiveButton.setText(R.string.action_retry);
                } else if (AppSettings.isSetupMode()) {
                    mFingerprintNegativeButton.setText(R.string.login_button_ok);
                }
                break;
        }
    }

    /**
     * Maps each known code to a setup-mode or login-mode message. GENERIC_ERROR and any unlisted
     * code fall to the default pair. Switching on a String needs a non-null value.
     */
    private CharSequence getErrorContent(String error) {
        String content;
        switch (error) {
            case "INCORRECT_PIN":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_incorrect_error_content) :
                        getString(R.string.login_fingerprint_incorrect_error_content);
                break;

            case "EXPIRED_PIN_FOUND":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_expired_error_content) :
                        getString(R.string.login_fingerprint_expired_error_content);
                break;

            case "PIN_DELETED":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_deleted_error_content) :
                        getString(R.string.login_fingerprint_deleted_error_content);
                break;

            case "INTERNAL_ERROR":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_internal_error_content) :
                        getString(R.string.login_fingerprint_internal_error_content);
                break;

            case "SESSION_MISMATCH":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_session_mismatch_error_content) :
                        getString(R.string.login_fingerprint_session_mismatch_error_content);
                break;

            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_threshold_exceeded_error_content) :
                        getString(R.string.login_fingerprint_threshold_exceeded_error_content);
                break;

            case "UNAUTHORIZED_ACCOUNT":
                // Only this message is formatted, with the entity_name resource inserted into the
                // setup or login text.
                content = AppSettings.isSetupMode() ?
                        String.format(getString(R.string.setup_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name)) :
                        String.format(getString(R.string.login_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name));
                break;

            case "INVALID_PIN":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_invalid_error_content) :
                        getString(R.string.login_fingerprint_invalid_error_content);
                break;

            case "INVALID_USERNAME":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_invalid_username_error_content) :
                        getString(R.string.login_fingerprint_invalid_username_error_content);
                break;

            case "ACCOUNT_LOCKED":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_account_locked_error_content) :
                        getString(R.string.login_fingerprint_account_locked_error_content);
                break;

            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_password_change_error_content) :
                        getString(R.string.login_fingerprint_password_change_error_content);
                break;

            case "INVALID_SESSION":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_invalid_session_error_content) :
                        getString(R.string.login_fingerprint_invalid_session_error_content);
                break;

            case "NO_INTERNET_CONNECTION":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_no_connection_error_content) :
                        getString(R.string.login_fingerprint_no_connection_error_content);
                break;

            case "UNRECOGNIZED_DEVICE":
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_unrecognized_device_error_content) :
                        getString(R.string.login_fingerprint_unrecognized_device_error_content);
                break;

            case "INPUT_VALIDATION_ERROR":
                 content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_input_validation_error_content) :
                        getString(R.string.login_fingerprint_input_validation_error_content);
                 break;

            default:
                content = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_generic_error_content) :
                        getString(R.string.login_fingerprint_generic_error_content);
                break;
        }

        return content;
    }

    /**
     * Covers the same fifteen codes as getErrorContent, but returns the short status line shown in
     * the text switcher instead. Unlisted codes also fall to the generic pair.
     */
    private CharSequence getErrorStatus(String error) {
        String status;
        switch (error) {
            case "INCORRECT_PIN":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_incorrect_error_status) :
                        getString(R.string.login_fingerprint_incorrect_error_status);
                break;
            case "INTERNAL_ERROR":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_internal_error_status) :
                        getString(R.string.login_fingerprint_internal_error_status);
                break;
            case "SESSION_MISMATCH":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_session_mismatch_error_status) :
                        getString(R.string.login_fingerprint_session_mismatch_error_status);
                break;
            case "EXPIRED_PIN_FOUND":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_expired_error_status) :
                        getString(R.string.login_fingerprint_expired_error_status);
                break;
            case "INVALID_USERNAME":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_invalid_username_error_status) :
                        getString(R.string.login_fingerprint_invalid_username_error_status);
                break;
            case "ACCOUNT_LOCKED":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_account_locked_error_status) :
                        getString(R.string.login_fingerprint_account_locked_error_status);
                break;
            case "UNAUTHORIZED_ACCOUNT":
                // Unlike the content text, this status string is used as is, without the entity
                // name.
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_unauthorized_account_error_status) :
                        getString(R.string.login_fingerprint_unauthorized_account_error_status);
                break;
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_password_change_error_status) :
                        getString(R.string.login_fingerprint_password_change_error_status);
                break;
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_threshold_exceeded_error_status) :
                        getString(R.string.login_fingerprint_threshold_exceeded_error_status);
                break;
            case "INVALID_PIN":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_invalid_error_status) :
                        getString(R.string.login_fingerprint_invalid_error_status);
                break;
            case "INVALID_SESSION":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_invalid_session_error_status) :
                        getString(R.string.login_fingerprint_invalid_session_error_status);
                break;
            case "PIN_DELETED":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_deleted_error_status) :
                        getString(R.string.login_fingerprint_deleted_error_status);
                break;
            case "NO_INTERNET_CONNECTION":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_no_connection_error_status) :
                        getString(R.string.login_fingerprint_no_connection_error_status);
                break;
            case "UNRECOGNIZED_DEVICE":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_unrecognized_device_error_status) :
                        getString(R.string.login_fingerprint_unrecognized_device_error_status);
                break;
            case "INPUT_VALIDATION_ERROR":
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_input_validation_error_status) :
                        getString(R.string.login_fingerprint_input_validation_error_status);
                break;
            default:
                status = AppSettings.isSetupMode() ?
                        getString(R.string.setup_fingerprint_generic_error_status) :
                        getString(R.string.login_fingerprint_generic_error_status);
                break;
        }

        return status;
    }

    /**
     * Passes a null error code. This only suits states that do not read it, since the retry lookup
     * and error texts in state 51 need a real code.
     */
    private void setState(int state) {
        showState(state, null);
    }

    private void showState(int state, final String errorCode) {
        // currentStatus is written before any view work. A later click or resume then sees the new
        // state even if a view update throws.
        currentStatus = state;
        updateVisibility(state, errorCode);

        // State 60 is the progress screen, so its texts are left unchanged.
        if (state != 60) {
            updateTexts(state, errorCode);
        }

        switch (state) {
            case 51:
            case 41:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_error);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_status_error_color));
                break;
            case 31:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_activated);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_success_color));
                break;
        }
    }

    public void cancelLogin() {
        // Dispatches the same flags as the negative button. The third flag is true only outside
        // setup mode, and the last true is passed as shouldFinishView.
        dispatchFlags(false, false, !(AppSettings.isSetupMode()), true);
    }

    public void handlePositiveClick() {
        if (!ConnectivityChecker.isConnected()) {
            showState(51, "NO_INTERNET_CONNECTION");
            return;
        }

        // A setup retry: after INCORRECT_PIN the dialog is in state 51, so this resets to the
        // initial layout and registers a new PIN. The new PIN replaces the stored one.
        if (AppSettings.isSetupMode() && (currentStatus == 51 || currentStatus == 30)) {
            setState(initialLayoutState);
            generateAndSubmitPin();
            return;
        }

        // States 31 and 42 end at dismiss() and skip the analytics event and flag dispatch below.
        if (currentStatus == 31 || currentStatus == 42) {
            dismiss();
            return;
        }
        analyticsTracker.trackEvent("clicked",
                getString(R.string.ga_use_password_fingerprint_label),
                getString(R.string.ga_fingerprint_cd3));
        // Reached outside setup mode from state 51, and in any mode from states 30, 40 or 60. The
        // last flag, shouldFinishView, is true here, unlike in the lockout branch, which passes
        // false.
        dispatchFlags(true, false, true, true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAuthenticated() {
        // The page is opened and state 31 shown before the base class handles the authentication.
        openPage("fingerprint");
        setState(31);
        super.onAuthenticated();
        String firstSetUp = "";
        // The analytics label stays an empty string unless the login store reports a first setup.
        if(getLoginStore().isFirstSetup()) {
            firstSetUp = getString(R.string.ga_first_setup_label);
        }
        analyticsTracker.trackEvent("completed touch set up",
                firstSetUp,
                getString(R.string.ga_fingerprint_cd3));
    }

    @Override
    public void onError(final String errorCode) {
        if(!AppSettings.isSetupMode() && errorCode != null) {
            isRetryableError(errorCode);
        }
        // A null code is treated as a failed request, which in the end shows GENERIC_ERROR.
        if (errorCode == null) {
            onRequestFailed();
            return;
        } else {
            showState(51, errorCode);
            // INCORRECT_PIN_THRESHOLD_EXCEEDED and PIN_DELETED log a submission error instead of a
            // blocked event. Outside setup mode they also dispatch flags with shouldFinishView
            // false. Every other code is logged as blocked, with the code as the label.
            if(!(errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorCode.equals("PIN_DELETED"))) {
                analyticsTracker.trackEvent(AppSettings.isSetupMode() ? "touch set up blocked" : "touch login blocked",
                        errorCode,
                        getString(R.string.ga_fingerprint_cd3));
            } else {
                if(!AppSettings.isSetupMode()) {
                    dispatchFlags(true, false, false, false);
                }
                analyticsTracker.trackEvent("submission error",
                        getString(R.string.ga_fingerprint_label),
                        getString(R.string.ga_fingerprint_cd3));
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Outside setup mode this retries the PIN login from the error state, which needs a
        // connection.
        if(!AppSettings.isSetupMode() && currentStatus == 51) {
            // After a resume, the retry moves currentStatus to 60, or back to 51 when offline. A
            // later resume therefore retries again only from the error state.
            retryIfConnected();
        }

    }

    @Override
    public void onRequestFailed() {
        if(!AppSettings.isSetupMode()) {
            // The retry runs first, and state 51 with GENERIC_ERROR is then shown regardless.
            // currentStatus therefore ends at 51 even when submitPin was sent.
            retryIfConnected();
        }
        showState(51, "GENERIC_ERROR");
    }

    @OnClick(R.id.button_fingerprint_negative)
    protected void onNegativeButtonClicked() {
        // Uses the same flag values as cancelLogin, so a negative click and a cancelled-mode start
        // end the same way.
        dispatchFlags(false, false, !(AppSettings.isSetupMode()), true);
    }

    @OnClick(R.id.button_fingerprint_positive)
    protected void onPositiveButtonClicked() {
        // The positive button's meaning depends on currentStatus and setup mode, so every click
        // goes through handlePositiveClick.
        handlePositiveClick();
    }


}
