/*
 * Runs fingerprint login and fingerprint setup in a non-cancelable dialog, using Reprint for the
 * sensor and a presenter for the server calls. In setup (initial state 30) it makes a random
 * six-digit PIN, stores it in the login store and passes it to the presenter's
 * checkAuthentication; in login (initial state 40) it waits for a touch and, on success, submits
 * the stored PIN with the current page URL. The overridden callbacks onAuthenticated, onError and
 * onRequestFailed turn outcomes into state 31 or 51. Every screen change goes through applyState,
 * which records currentState and then sets visibility, texts, icon and colour for that state
 * number. The global setup flag in AppSettings, written in onCreate, picks setup or login wording,
 * retry buttons and whether a new fingerprint listener is started.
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

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import browser.AnimationUtils;
import browser.DimensionUtils;

import app.injection.LoginFragmentInjector;

import app.R;
import com.dalribex.login.LoginFragmentBase;

import network.ConnectivityChecker;
import settings.AppSettings;
import analytics.AnalyticsTracker;

public class FingerprintReprintLoginDialogFragment extends LoginFragmentBase {

    @BindView(R.id.text_fingerprint_dialog_title)
    protected TextView mFingerprintTitleText;

    @BindView(R.id.image_fingerprint_icon)
    protected ImageSwitcher mFingerprintStatusIcon;

    @BindView(R.id.text_fingerprint_status)
    protected TextSwitcher mFingerprintStatusText;

    @BindView(R.id.text_fingerprint_dialog_content)
    protected TextView mFingerprintContentText;

    @BindView(R.id.button_fingerprint_positive)
    protected TextView mFingerprintPositiveButton;

    @BindView(R.id.button_fingerprint_negative)
    protected TextView mFingerprintNegativeButton;

    @BindView(R.id.fingerprint_container)
    protected RelativeLayout mFingerprintContainerLayout;

    @BindView(R.id.progress_bar_fingerprint_dialog)
    protected ProgressBar mFingerprintProgressBar;

    /**
     * Views made visible in state 42 after all status views are hidden; because the lists overlap,
     * state 42 ends with title, container, content and positive button shown, while the icon,
     * status text and negative button stay hidden.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.button_fingerprint_positive})
    protected List<View> mDefaultDialogViews;

    /**
     * Every view that states 40, 41, 31 and 51 make visible in one call; states 31 and 51 then
     * hide some of them again.
     */
    @BindViews({R.id.text_fingerprint_dialog_title, R.id.fingerprint_container, R.id.text_fingerprint_dialog_content, R.id.image_fingerprint_icon, R.id.text_fingerprint_status, R.id.button_fingerprint_negative, R.id.button_fingerprint_positive})
    protected List<View> mStatusDialogViews;

    /**
     * Not assigned in this class; applying state 40 tracks an event, so this must be set before
     * onActivityCreated first applies state 40.
     */
    AnalyticsTracker analyticsTracker;

    /**
     * Built once in onActivityCreated and reused for every shake; restartIconAnimation
     * dereferences it, so states 41 and 51 must not be applied before it exists.
     */
    private AnimatorSet animatorSet;
    /**
     * Number of starts in the current shake run; reset to 0 by restartIconAnimation and raised by
     * the listener's onAnimationStart.
     */
    private int animationCount;
    /**
     * Last state passed to applyState; the click handlers and onResume branch on it.
     */
    private int currentState;

    /**
     * Copies only three keys from args; a missing int key yields 0 and a missing URL yields null.
     * setCancelable(false) stops back presses and outside touches from closing the dialog.
     */
    public static FingerprintReprintLoginDialogFragment newInstance(Bundle args) {
        FingerprintReprintLoginDialogFragment fragment = new FingerprintReprintLoginDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_REQUEST_CODE", args.getInt("KEY_REQUEST_CODE"));
        bundle.putInt("KEY_INITIAL_LAYOUT_STATE", args.getInt("KEY_INITIAL_LAYOUT_STATE"));
        bundle.putString("KEY_CURRENT_WEBVIEW_URL", args.getString("KEY_CURRENT_WEBVIEW_URL"));
        fragment.setArguments(bundle);
        fragment.setCancelable(false);

        return fragment;
    }

    /**
     * Each guard skips setFactory when the switcher already holds views, because ViewSwitcher
     * allows only two children and a second setFactory would try to add more. The factories must
     * be set before applyState casts getCurrentView.
     */
    private void setupSwitcherFactories() {
        if (mFingerprintStatusIcon.getCurrentView() == null) {
            mFingerprintStatusIcon.setFactory(this::createIconView);
            AnimationUtils.setFadeAnimations(mFingerprintStatusIcon, 0.0F, 1.0F, 250);
        }
        if (mFingerprintStatusText.getCurrentView() == null) {
            mFingerprintStatusText.setFactory(this::createTextView);
            AnimationUtils.setFadeAnimations(mFingerprintStatusText, 0.0F, 1.0F, 250);
        }
    }

    /**
     * This only builds the set; it first starts in restartIconAnimation. The icon moves by 5 dp,
     * converted to pixels for this screen, and then moves back.
     */
    private void setupIconAnimation() {
        animatorSet = new AnimatorSet();
        int translation = DimensionUtils.dpToPx(5);
        // Shake out to the pixel offset first, then return to 0 via the second animator, played
        // strictly after the first.
        ObjectAnimator translationAnimation = AnimationUtils.createShakeAnimator(mFingerprintStatusIcon, translation, 70, 30);
        ObjectAnimator returnAnimation = AnimationUtils.createTranslateAnimator(mFingerprintStatusIcon, 0, 100);
        animatorSet.play(translationAnimation).before(returnAnimation);

        // Replays the animation until it has run three times
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Trace: restartIconAnimation sets 0, the start makes 1; end at 1 restarts (2);
                // end at 2 restarts (3); end at 3 stops.
                if (animationCount < 3) animatorSet.start();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                animationCount++;
            }
        });
    }

    /**
     * MATCH_PARENT FrameLayout params fill the switcher, since ImageSwitcher is a FrameLayout
     * subclass.
     */
    private View createIconView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return imageView;
    }

    /**
     * Must return a TextView, because applyState casts the switcher's current view to TextView to
     * set its colour.
     */
    private View createTextView() {
        return new TextView(getContext());
    }

    @Override
    protected void injectDependencies(LoginFragmentInjector injector) {
        // Hands this fragment to the injector; the tracker and other collaborators are expected to
        // be set from there.
        injector.injectFingerprintReprintFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_fingerprint_dialog, container, false);
    }

    /**
     * onPause cancels Reprint, so a touch listener is started again here, only outside setup and
     * only in states 40, 41 or 51.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AppSettings.isSetupMode() && isInErrorState()) {
            registerFingerprintListener();
        }
    }

    /**
     * Order matters: switcher factories must exist before applyState reads getCurrentView, and the
     * animator before states 41 or 51 restart it. State 30 has no branch in applyState, so it only
     * records currentState before the PIN is sent; any other initial value starts nothing here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupSwitcherFactories();
        setupIconAnimation();
        setState(initialLayoutState);
        switch (initialLayoutState) {
            case 40:
                registerFingerprintListener();
                break;
            case 30:
                if (ConnectivityChecker.isConnected()) {
                    submitRandomPin();
                } else {
                    applyState(51, "NO_INTERNET_CONNECTION");
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the global setup flag from the initial state after super.onCreate; every later
        // isSetupMode check reads this value.
        AppSettings.setSetupMode(initialLayoutState == 30);
        // Keeps this instance and its fields, such as currentState, across configuration changes
        // while the views are rebuilt.
        setRetainInstance(true);
        // DialogFragment styles must be set before the dialog is created, hence here rather than
        // in onActivityCreated.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any pending fingerprint listen while the dialog is not in front; onResume restarts
        // it when the state allows.
        Reprint.cancelAuthentication();
    }

    @Override
    protected void dispatchFlags(Boolean cookieReceived, Boolean isAuthenticated, Boolean isSSOPage, boolean shouldFinishView) {
        // Passes straight through to the base class with the same four flags.
        super.dispatchFlags(cookieReceived, isAuthenticated, isSSOPage, shouldFinishView);
    }

    @Override
    public void onAuthenticated() {
        // Opens the page, shows the success screen (31), then lets the base class finish; the
        // event label is empty unless this is the first setup.
        openPage("fingerprint");
        setState(31);
        super.onAuthenticated();

        String firstSetUp = getLoginStore().isFirstSetup() ? getString(R.string.ga_first_setup_label) : "";

        analyticsTracker.trackEvent("completed touch set up",
                firstSetUp, getString(R.string.ga_fingerprint_cd3));
    }

    @Override
    public void onError(String errorCode) {
        // The null check must come before isRetryableError, which calls equals on the code.
        // Outside setup a retryable code restarts the touch listener so the user can try again on
        // the error screen.
        if (!AppSettings.isSetupMode() && errorCode != null && isRetryableError(errorCode)) {
            registerFingerprintListener();
        }

        if (errorCode == null) {
            // A null code is treated as a failed request, which shows GENERIC_ERROR.
            onRequestFailed();
        } else {
            applyState(51, errorCode);
            // Both codes also appear in the retryable list, so outside setup they restart the
            // listener and also dispatch flags (true, false, false, false).
            if (errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorCode.equals("PIN_DELETED")) {
            	if(!AppSettings.isSetupMode()){
		            dispatchFlags(true, false, false, false);
	            }
                analyticsTracker.trackEvent(
                    "submission error", getString(R.string.ga_fingerprint_label), getString(R.string.ga_fingerprint_cd3)
                );
            } else {
                // Any other code is tracked as blocked, with the code itself as the label and the
                // action named by mode.
                analyticsTracker.trackEvent(AppSettings.isSetupMode() ? "touch set up blocked" : "touch login blocked",
                    errorCode, getString(R.string.ga_fingerprint_cd3));
            }
        }
    }

    @Override
    public void onRequestFailed() {
	    // Outside setup the listener restarts before the generic error is shown, so another touch
	    // can retry.
	    if(!AppSettings.isSetupMode()){
		    registerFingerprintListener();
	    }
	    applyState(51, "GENERIC_ERROR");
    }

    @OnClick(R.id.button_fingerprint_positive)
    protected void onPositiveButtonClicked() {
        // Connectivity is checked first, so even the OK button in states 31 and 42 shows the
        // no-connection error while offline.
        if (!ConnectivityChecker.isConnected()) {
            applyState(51, "NO_INTERNET_CONNECTION");
        } else {
            // Setup retry: resets currentState to the initial state (30, which changes no views)
            // and sends a fresh random PIN.
            if (AppSettings.isSetupMode() && (currentState == 51 || currentState == 30)) {
                setState(initialLayoutState);
                submitRandomPin();
            } else if (currentState == 31 || currentState == 42) {
                // States 31 and 42 label this button OK, so it closes the dialog.
                dismiss();
            } else {
	            // In all other states this button is labelled as the use-password action: it
	            // tracks that and dispatches (true, false, true, true).
	            analyticsTracker.trackEvent("clicked",
	                    getString(R.string.ga_use_password_fingerprint_label),
	                    getString(R.string.ga_fingerprint_cd3));
	            dispatchFlags(true, false, true, true);
            }
        }
    }

    @OnClick(R.id.button_fingerprint_negative)
    protected void onNegativeButtonClicked() {
        // The third flag is true outside setup and false in setup; the first flag is always false
        // here, unlike the positive button.
        boolean finish = !AppSettings.isSetupMode();
        dispatchFlags(false, false, finish, true);
    }

    private void registerFingerprintListener() {
        // Each call starts a new Reprint listen with a fresh anonymous listener; callers restart
        // it after errors and onResume.
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onFailure(AuthenticationFailureReason errorType, boolean fatal, CharSequence message, int moduleTag, int errorCode) {
                // Lockout shows the sensor-disabled screen (42) and sends the same event and flags
                // as a use-password choice; any other failure, fatal or not, shows not-recognised
                // (41).
                if (errorType == AuthenticationFailureReason.LOCKED_OUT) {
                    setState(42);

		            analyticsTracker.trackEvent("clicked",
		                    getString(R.string.ga_use_password_fingerprint_label),
		                    getString(R.string.ga_fingerprint_cd3));
		            dispatchFlags(true, false, false, false);
                } else {
                    setState(41);
                }
            }

            @Override
            public void onSuccess(int moduleTag) {
                // Offline success shows the no-connection error and listens again, so a later
                // touch can submit once connected.
                if (!ConnectivityChecker.isConnected()) {
                    applyState(51, "NO_INTERNET_CONNECTION");
                    registerFingerprintListener();
                } else {
                    // Shows the progress state, then submits the PIN saved earlier by
                    // submitRandomPin or kept in the login store; of this class's methods,
                    // onAuthenticated, onError and onRequestFailed apply the next state.
                    setState(60);
                    getPresenter().submitPin(getLoginStore().getPin(), currentWebViewUrl);
                }
            }
        });
    }

    /**
     * Adapts View.setVisibility to ButterKnife's Setter shape so ViewCollections.set can apply one
     * visibility to a whole view list.
     */
    private static void setViewVisibility(View view, Integer visibility, int index) {
        view.setVisibility(visibility);
    }

    /**
     * Passes no error code, so it must not be used for state 51, whose text step switches on the
     * code and would throw on null.
     */
    private void setState(int state) {
        applyState(state, null);
    }

    // States: 30 setup, 31 activated, 40 touch sensor, 41 not recognised, 42 sensor disabled, 51 error, 60 submitting
    private void applyState(int state, String errorCode) {
        // Recorded first so that any handler reading currentState sees the new state even if a
        // later step throws.
        currentState = state;
        updateViewVisibility(state, errorCode);
        // Texts come before colours: TextSwitcher.setText puts the text on the hidden child and
        // shows it, so the getCurrentView calls below colour the text just shown. State 60 keeps
        // the old texts, hidden behind the progress bar.
        if (state != 60) updateTexts(state, errorCode);

        // States 30, 42 and 60 have no branch here, so the icon and status colour keep their
        // previous values.
        switch (state) {
            case 40:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_sensor);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(
                        ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_touch_sensor_color));

                // Tracked on every entry to state 40, not only the first.
                analyticsTracker.trackEvent("started",
                        getString(R.string.ga_fingerprint_label),
                        getString(R.string.ga_fingerprint_cd3));
                break;
            case 41:
            case 51:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_error);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(
                        ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_status_error_color));
                // Each entry to 41 or 51 restarts a fresh three-run shake.
                restartIconAnimation();
                break;
            case 31:
                mFingerprintStatusIcon.setImageResource(R.drawable.ic_fingerprint_activated);
                ((TextView) mFingerprintStatusText.getCurrentView()).setTextColor(
                        ContextCompat.getColor(requireDialog().getContext(), R.color.fingerprint_success_color));
                break;
        }
    }

    private void updateViewVisibility(int state, String errorCode) {
        // Each case touches only the views it names; others keep their visibility. For example, a
        // positive button hidden by a setup error in 51 shows again only when a later 40, 41, 31
        // or 51 sets the status views visible.
        switch (state) {
            case 40:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            case 41:
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                break;
            case 42:
                // Hide first, then show: the two lists share title, container, content and
                // positive button, so the reverse order would leave those hidden.
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.GONE);
                ViewCollections.set(mDefaultDialogViews, visibilitySetter, View.VISIBLE);
                mFingerprintStatusIcon.clearAnimation();
                mFingerprintStatusText.clearAnimation();
                break;
            // This hides the whole dialog body while the progress bar shows. The cases for states
            // 40, 31 and 51 hide the progress bar again and show the container, which is one of
            // the status views.
            case 60:
                mFingerprintContainerLayout.setVisibility(View.GONE);
                mFingerprintProgressBar.setVisibility(View.VISIBLE);
                break;
            case 31:
                // After showing all status views, content and negative button are hidden, leaving
                // title, icon, status and the OK button.
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                mFingerprintContentText.setVisibility(View.GONE);
                mFingerprintNegativeButton.setVisibility(View.GONE);
                break;
            case 51:
                mFingerprintProgressBar.setVisibility(View.GONE);
                ViewCollections.set(mStatusDialogViews, visibilitySetter, View.VISIBLE);
                // In setup a code outside the retryable list, for example ACCOUNT_LOCKED, hides
                // the Retry button, leaving only the negative button, which updateTexts labels OK.
                if (AppSettings.isSetupMode() && !isRetryableError(errorCode)){
	                mFingerprintPositiveButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void updateTexts(int state, String errorCode) {
        switch (state) {
            case 40:
                mFingerprintTitleText.setText(R.string.login_fingerprint_title);
                // The content string takes the stored username as its format argument.
                mFingerprintContentText.setText(String.format(getString(R.string.login_fingerprint_content), getLoginStore().getUsername()));
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_touch_sensor_status));
                mFingerprintNegativeButton.setText(R.string.login_fingerprint_cancel);
                mFingerprintPositiveButton.setText(R.string.login_fingerprint_use_password);
                break;
            case 41:
                // Only the status line changes; title, content and button labels stay as state 40
                // set them.
                mFingerprintStatusText.setText(getString(R.string.login_fingerprint_not_recognised_status));
                break;
            case 51:
            	mFingerprintTitleText.setText(AppSettings.isSetupMode() ? R.string.setup_fingerprint_title : R.string.login_fingerprint_title);
                mFingerprintContentText.setText(getErrorContent(errorCode));
                mFingerprintStatusText.setText(getErrorStatus(errorCode));
	            // Outside setup neither button label changes, so they keep the labels from the
	            // previous state.
	            if (AppSettings.isSetupMode() && isRetryableError(errorCode)){
		            mFingerprintPositiveButton.setText(R.string.action_retry);
	            } else if(AppSettings.isSetupMode()){
		            mFingerprintNegativeButton.setText(R.string.login_button_ok);
	            }
                break;
            case 42:
                mFingerprintTitleText.setText(R.string.login_fingerprint_error_title);
                // Joins the two sentences through a format resource whose name says it puts two
                // newlines between them.
                mFingerprintContentText.setText(String.format(getString(R.string.two_newlines_between_strings),
                        getString(R.string.login_fingerprint_sensor_disable),
                        getString(R.string.login_fingerprint_go_to_az_menu)
                ));
                mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;
            case 31:
	            mFingerprintTitleText.setText(R.string.login_fingerprint_activated_title);
	            mFingerprintStatusText.setText(getString(R.string.login_fingerprint_success_activated_status));
	            mFingerprintPositiveButton.setText(R.string.login_button_ok);
                break;

        }
    }

    /**
     * True only for 40, 41 and 51; states 30, 31, 42 and 60 return false, so onResume does not
     * restart Reprint in them.
     */
    private boolean isInErrorState() {
        return currentState == 40 || currentState == 41 || currentState == 51;
    }

    /**
     * Exact, case-sensitive matches; any other code, for example ACCOUNT_LOCKED, INVALID_USERNAME
     * or UNAUTHORIZED_ACCOUNT, returns false, and a null code throws because equals is called on
     * it.
     */
    private boolean isRetryableError(String errorCode) {
        return errorCode.equals("INCORRECT_PIN")
            || errorCode.equals("EXPIRED_PIN_FOUND")
            || errorCode.equals("SESSION_MISMATCH")
            || errorCode.equals("PIN_DELETED")
            || errorCode.equals("INVALID_SESSION")
            || errorCode.equals("INTERNAL_ERROR")
            || errorCode.equals("INPUT_VALIDATION_ERROR")
            || errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED")
            || errorCode.equals("NO_INTERNET_CONNECTION")
            || errorCode.equals("UNRECOGNIZED_DEVICE")
            || errorCode.equals("GENERIC_ERROR")
            || errorCode.equals("INVALID_PIN")
            ;
    }

    /**
     * Resetting the counter before start gives three runs per call; setupIconAnimation must have
     * run first or animatorSet is null.
     */
    private void restartIconAnimation() {
        animationCount = 0;
        animatorSet.start();
    }

    /**
     * Each code maps to a setup or login wording by the global flag; codes without a case,
     * GENERIC_ERROR included, fall to the generic text, and a null code throws because a String
     * switch dereferences it.
     */
    private CharSequence getErrorContent(String errorCode) {
        switch (errorCode) {
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                 return AppSettings.isSetupMode() ?
		                 getString(R.string.setup_fingerprint_threshold_exceeded_error_content) :
		                 getString(R.string.login_fingerprint_threshold_exceeded_error_content);
            case "INCORRECT_PIN":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_incorrect_error_content) :
		                getString(R.string.login_fingerprint_incorrect_error_content);
            case "EXPIRED_PIN_FOUND":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_expired_error_content) :
		                getString(R.string.login_fingerprint_expired_error_content);
            case "SESSION_MISMATCH":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_session_mismatch_error_content) :
		                getString(R.string.login_fingerprint_session_mismatch_error_content);
            case "PIN_DELETED":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_deleted_error_content) :
		                getString(R.string.login_fingerprint_deleted_error_content);
            case "INVALID_SESSION":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_invalid_session_error_content) :
		                getString(R.string.login_fingerprint_invalid_session_error_content);
            case "INPUT_VALIDATION_ERROR":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_input_validation_error_content) :
		                getString(R.string.login_fingerprint_input_validation_error_content);
            case "INTERNAL_ERROR":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_internal_error_content) :
		                getString(R.string.login_fingerprint_internal_error_content);
            case "INVALID_USERNAME":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_invalid_username_error_content) :
		                getString(R.string.login_fingerprint_invalid_username_error_content);
            case "UNAUTHORIZED_ACCOUNT":
                // Only this message is a format string; the entity name fills its placeholder in
                // both modes.
                return AppSettings.isSetupMode() ?
		                String.format(getString(R.string.setup_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name)) :
		                String.format(getString(R.string.login_fingerprint_unauthorized_account_error_content), getString(R.string.entity_name));
            case "ACCOUNT_LOCKED":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_account_locked_error_content) :
		                getString(R.string.login_fingerprint_account_locked_error_content);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_password_change_error_content) :
		                getString(R.string.login_fingerprint_password_change_error_content);
            case "NO_INTERNET_CONNECTION":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_no_connection_error_content) :
		                getString(R.string.login_fingerprint_no_connection_error_content);
            case "UNRECOGNIZED_DEVICE":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_unrecognized_device_error_content) :
		                getString(R.string.login_fingerprint_unrecognized_device_error_content);
            case "INVALID_PIN":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_invalid_error_content) :
		                getString(R.string.login_fingerprint_invalid_error_content);
            default:
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_generic_error_content) :
		                getString(R.string.login_fingerprint_generic_error_content);
        }
    }

    /**
     * Same code set and fallbacks as getErrorContent, but for the short status line; here
     * UNAUTHORIZED_ACCOUNT takes no format argument.
     */
    private CharSequence getErrorStatus(String errorCode) {
        switch (errorCode) {
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_threshold_exceeded_error_status) :
		                getString(R.string.login_fingerprint_threshold_exceeded_error_status);
            case "INCORRECT_PIN":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_incorrect_error_status) :
		                getString(R.string.login_fingerprint_incorrect_error_status);
            case "EXPIRED_PIN_FOUND":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_expired_error_status) :
		                getString(R.string.login_fingerprint_expired_error_status);
            case "SESSION_MISMATCH":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_session_mismatch_error_status) :
		                getString(R.string.login_fingerprint_session_mismatch_error_status);
            case "PIN_DELETED":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_deleted_error_status) :
		                getString(R.string.login_fingerprint_deleted_error_status);
            case "INVALID_SESSION":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_invalid_session_error_status) :
		                getString(R.string.login_fingerprint_invalid_session_error_status);
            case "INPUT_VALIDATION_ERROR":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_input_validation_error_status) :
		                getString(R.string.login_fingerprint_input_validation_error_status);
            case "INTERNAL_ERROR":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_internal_error_status) :
		                getString(R.string.login_fingerprint_internal_error_status);
            case "INVALID_USERNAME":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_invalid_username_error_status) :
		                getString(R.string.login_fingerprint_invalid_username_error_status);
            case "UNAUTHORIZED_ACCOUNT":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_unauthorized_account_error_status) :
		                getString(R.string.login_fingerprint_unauthorized_account_error_status);
            case "ACCOUNT_LOCKED":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_account_locked_error_status) :
		                getString(R.string.login_fingerprint_account_locked_error_status);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_password_change_error_status) :
		                getString(R.string.login_fingerprint_password_change_error_status);
            case "NO_INTERNET_CONNECTION":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_no_connection_error_status) :
		                getString(R.string.login_fingerprint_no_connection_error_status);
            case "UNRECOGNIZED_DEVICE":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_unrecognized_device_error_status) :
		                getString(R.string.login_fingerprint_unrecognized_device_error_status);
            case "INVALID_PIN":
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_invalid_error_status) :
		                getString(R.string.login_fingerprint_invalid_error_status);
            default:
                return AppSettings.isSetupMode() ?
		                getString(R.string.setup_fingerprint_generic_error_status) :
		                getString(R.string.login_fingerprint_generic_error_status);
        }
    }

    private void submitRandomPin() {
        // nextInt(1000000) yields 0 to 999999; %06d zero-pads it to six digits, e.g. 4821 becomes
        // "004821", and Locale.ROOT keeps ASCII digits whatever the device locale.
        Random random = new SecureRandom();
        String randomPin = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        // Stored before the presenter call so that a later fingerprint success submits this same
        // PIN through getPin.
        getLoginStore().setPin(randomPin);
	    getPresenter().checkAuthentication(randomPin);
    }

    /**
     * An instance field initialiser, so it is set during construction, before any visibility
     * update uses it, despite sitting at the end of the class.
     */
    private final Setter<View, Integer> visibilitySetter = FingerprintReprintLoginDialogFragment::setViewVisibility;
}
