/*
 * Runs PIN setup and PIN login inside a dialog fragment: typing a full PIN either advances the
 * two-entry setup, where the first entry is kept and the second must match, or submits the PIN for
 * login. Everything visible goes through changeState, which calls applyLayoutState for visibility,
 * window mode and keyboard, then applyContentState for texts, and keeps the firstPinEntry and
 * pinMismatch fields in step. The numeric states are 10 and 11 for setup entry and confirm, 13 for
 * setup done, 20 for login entry, 50 for an error and 60 for a submitted PIN. Error codes arrive
 * through onError and pick the message, the views and the analytics events. onActivityCreated must
 * set the global PIN-setup flag before the first state is applied, because error handling reads
 * that flag.
 */
package com.dalribex.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.EmptyTextWatcher;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import app.R;
import com.dalribex.ui.common.widget.PinView;


import java.util.List;

import app.injection.LoginFragmentInjector;
import browser.InputMethodUtils;
import logging.ErrorLogger;
import network.ConnectivityChecker;
import analytics.AnalyticsTracker;
import session.SessionState;
import settings.AppSettings;

public class PinLoginDialogFragment extends LoginFragmentBase implements View.OnKeyListener {

    @BindView(R.id.layout_pin_dialog)
    protected RelativeLayout layoutPinDialog;
    /**
     * Pin login specific views
     */
    @BindView(R.id.layout_dialog_container)
    protected RelativeLayout mDialogContainerLayout;

    /**
     * These three views are shown and hidden together through visibilitySetter: the PIN field, its
     * details text and the normal-login button.
     */
    @BindViews({R.id.edit_text_pin_login, R.id.text_pin_login_details, R.id.button_normal_login})
    protected List<View> mPinInputDialogViews;
    @BindView(R.id.text_dialog_title)
    protected TextView mDialogTitleText;
    @BindView(R.id.text_dialog_details)
    protected TextView mDialogDetailsText;
    @BindView(R.id.button_normal_login)
    protected TextView mNormalLoginButton;

    @BindView(R.id.image_brand_logo)
    protected ImageView mBrandLogoImage;
    @BindView(R.id.progress_bar_pin_login)
    protected ProgressBar mPinLoginProgressBar;

    @BindView(R.id.layout_pin_login_container)
    protected ConstraintLayout mPinLoginContainerLayout;
    @BindView(R.id.text_pin_login_details)
    protected TextView mPinDetailsText;
    @BindView(R.id.text_pin_login_error_details)
    protected TextView mLoginErrorDetailsText;
    @BindView(R.id.edit_text_pin_login)
    protected PinView mPinEditText;

    /**
     * Holds the first setup entry until the confirm entry is compared with it; it is null while
     * the first entry is still being typed.
     */
    private String firstPinEntry;
    /**
     * Set when the confirm entry differs from firstPinEntry; changeState clears it, and
     * firstPinEntry with it, once state 10 has shown the mismatch message.
     */
    private boolean pinMismatch;

    /**
     * Last window mode applied by setDialogFullscreen, compared there to detect a repeated
     * request.
     */
    private boolean fullscreenActive;

    AnalyticsTracker analytics;
    /**
     * Read only by onKey, for request code 1, to choose between the two back-key outcomes.
     */
    SessionState sessionState;

    /**
     * Lets ViewCollections.set apply one visibility value to every view in mPinInputDialogViews;
     * the index it passes is not used.
     */
    private final Setter<View, Integer> visibilitySetter = (view, visibility, index) -> setViewVisibility(view, visibility, index);

    private String getPin() {
        return mPinEditText.getText().toString();
    }

    /**
     * Maps a server or local error code to display text, mostly choosing the setup or the login
     * wording from AppSettings.isPinSetup(). INCORRECT_PIN_THRESHOLD_EXCEEDED and PIN_DELETED
     * always use the setup strings, and any unlisted code, for example the GENERIC_ERROR that
     * onRequestFailed sends, falls to the generic string of the current mode.
     */
    private CharSequence getErrorMessage(String errorCode) {
        switch (errorCode) {
            case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                return getString(R.string.setup_pin_threshold_exceeded_error);
            case "UNRECOGNIZED_DEVICE":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_unrecognized_device_error) :
                        getString(R.string.login_pin_unrecognized_device_error);
            case "UNAUTHORIZED_ACCOUNT":
                // In setup mode this message is a format string that gets the entity name filled
                // in; the login wording is used as is.
                return AppSettings.isPinSetup() ?
                        String.format(getString(R.string.setup_pin_unauthorized_account_error), getString(R.string.entity_name)) :
                        getString(R.string.login_pin_unauthorized_account_error);
            case "INTERNAL_ERROR":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_internal_error) :
                        getString(R.string.login_pin_internal_error);
            case "INVALID_USERNAME":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_invalid_username_error) :
                        getString(R.string.login_pin_invalid_username_error);
            case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_password_change_error) :
                        getString(R.string.login_pin_password_change_error);
            case "INVALID_SESSION":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_invalid_session_error) :
                        getString(R.string.login_pin_invalid_session_error);
            case "INPUT_VALIDATION_ERROR":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_input_validation_error) :
                        getString(R.string.login_pin_input_validation_error);
            case "EXPIRED_PIN_FOUND":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_expired_error) :
                        getString(R.string.login_pin_expired_error);
            case "INCORRECT_PIN":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_incorrect_error) :
                        getString(R.string.login_pin_incorrect_error);
            case "NO_INTERNET_CONNECTION":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_no_connection_error) :
                        getString(R.string.login_pin_no_connection_error);
            case "ACCOUNT_LOCKED":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_account_locked_error) :
                        getString(R.string.login_pin_account_locked_error);
            case "INVALID_PIN":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_invalid_error) :
                        getString(R.string.login_pin_invalid_error);
            case "PIN_DELETED":
                return getString(R.string.setup_pin_deleted_error);
            case "SESSION_MISMATCH":
                return AppSettings.isPinSetup() ?
                        getString(R.string.setup_pin_session_mismatch_error) :
                        getString(R.string.login_pin_session_mismatch_error);
            default:
                return getString(AppSettings.isPinSetup() ? R.string.setup_pin_generic_error : R.string.login_pin_generic_error);
        }
    }

    /**
     * Builds the login-mode message for a deleted PIN or exceeded threshold: the error text, then
     * the reactivation hint, joined by the two-newline format. The colour span runs from the end
     * of errorMessage to the end of the whole string, so it covers the separator and the hint.
     * This relies on the format placing errorMessage first.
     */
    private Spannable getReactivatePinMessage() {
        final String errorMessage = getString(R.string.login_pin_deleted_error);
        final String reactivateMessage = getString(R.string.login_pin_go_to_az_menu);
        String message = String.format(getString(R.string.two_newlines_between_strings), errorMessage, reactivateMessage);
        SpannableString styledMessage = new SpannableString(message);
        styledMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireDialog().getContext(), R.color.text_pin_login_reactivate_pin_color)), errorMessage.length(), message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledMessage;
    }

    /**
     * Focus moves to the dialog layout once the PIN field is gone, so key events such as back
     * still have a focused view.
     */
    private void hidePinInput() {
        mPinEditText.setVisibility(View.GONE);
        layoutPinDialog.requestFocus();
    }

    @SuppressLint("SwitchIntDef")
    private void addTextListeners() {

        // In beforeTextChanged, "after" is the length of the incoming text, so any setText hides
        // this view when the new text is empty and shows it otherwise. Example: setText(null)
        // gives after 0, so the view is GONE.
        mLoginErrorDetailsText.addTextChangedListener(new EmptyTextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                mLoginErrorDetailsText.setVisibility(after == 0 ? View.GONE : View.VISIBLE);
            }
        });

        mPinEditText.addTextChangedListener(new EmptyTextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                /* Have to remove error message when user starts re-inputting pin again */
                if (mLoginErrorDetailsText.length() != 0) {
                    mLoginErrorDetailsText.setText(null);
                    mLoginErrorDetailsText.setVisibility(View.GONE);
                }

                // Partial entries stop here. With a PinView of 4 digits, lengths 1 to 3 return,
                // and only the fourth digit goes on to the checks below.
                if (s.length() < mPinEditText.getNumberOfDigits()) {
                    return;
                }

                // Offline, the full PIN is not processed; it goes straight to the error state with
                // the no-connection message.
                if (!ConnectivityChecker.isConnected()) {
                    onError("NO_INTERNET_CONNECTION");
                } else {
                    // Handle the complete pin after a short delay
                    mPinEditText.postDelayed(() -> this.onPinComplete(), 125);
                }
            }

            // Branches on the initial state, not the current one, so during setup the confirm step
            // is told apart from the first entry only by firstPinEntry being non-null. Example:
            // first entry 1234 is stored and state 11 clears the field; a confirm entry of 1235
            // sets pinMismatch and returns to state 10, which shows the mismatch text and then
            // resets both fields so setup starts over.
            private void onPinComplete() {
                switch (initialLayoutState) {
                    case 10: // pin setup input
                        if (firstPinEntry == null) {
                            firstPinEntry = getPin();
                            analytics.trackEvent("field complete", "pin - " + getString(R.string.ga_pin_setup_label), getString(R.string.ga_pin_cd3));
                            setLayoutState(11);
                        } else {
                            pinMismatch = !firstPinEntry.equals(getPin());
                            if (pinMismatch) {
                                analytics.trackEvent("submission error", getString(R.string.ga_pin_confirm_error_label), getString(R.string.ga_pin_cd3));
                                setLayoutState(10);
                            } else {
                                // On a match the keyboard action is closed, state 60 shows the
                                // progress view, and only then does the presenter get the PIN to
                                // check.
                                mPinEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                                setLayoutState(60);
                                getPresenter().checkAuthentication(getPin());
                                analytics.trackEvent("field complete", "confirm pin - " + getString(R.string.ga_pin_setup_label), getString(R.string.ga_pin_cd3));
                            }
                        }
                        break;
                    // In login there is a single entry: the PIN goes to the presenter together
                    // with currentWebViewUrl while state 60 is shown.
                    case 20: // pin login input
                        mPinEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        setLayoutState(60);
                        getPresenter().submitPin(getPin(), currentWebViewUrl);
                        break;
                    default:
                        ErrorLogger.log(new Throwable("Initial layout state code not supported: " + initialLayoutState));
                        break;
                }
            }
        });
        // The same listener is also set on the root view in onViewCreated, so back is handled
        // whichever of the two has focus.
        mPinEditText.setOnKeyListener(this);
    }

    /**
     * Error codes after which the PIN field stays usable in login mode: applyLayoutState shows the
     * keyboard for these and hides it for all others.
     */
    private boolean isPinInputRetained(String errorCode) {
        return errorCode.equals("INCORRECT_PIN") ||
                errorCode.equals("INPUT_VALIDATION_ERROR") ||
                errorCode.equals("INTERNAL_ERROR") ||
                errorCode.equals("INVALID_PIN") ||
                errorCode.equals("INVALID_SESSION") ||
                errorCode.equals("SESSION_MISMATCH") ||
                errorCode.equals("NO_INTERNET_CONNECTION") ||
                errorCode.equals("GENERIC_ERROR");
    }

    /**
     * Setup-mode counterpart of isPinInputRetained. It lacks INCORRECT_PIN and INVALID_PIN, so
     * those two hide the PIN input during setup but keep it in login.
     */
    private boolean isFullscreenError(String errorCode) {
        return errorCode.equals("INPUT_VALIDATION_ERROR") ||
                errorCode.equals("INTERNAL_ERROR") ||
                errorCode.equals("INVALID_SESSION") ||
                errorCode.equals("SESSION_MISMATCH") ||
                errorCode.equals("NO_INTERNET_CONNECTION") ||
                errorCode.equals("GENERIC_ERROR");
    }

    private static void setViewVisibility(View view, Integer visibility, int index) {
        view.setVisibility(visibility);
    }

    /**
     * Puts the request code, starting layout state and web view URL into the arguments. The dialog
     * is made non-cancelable, which leaves back-key handling to onKey.
     */
    public static PinLoginDialogFragment newInstance(int requestCode, int layoutState, String webViewUrl) {
        PinLoginDialogFragment fragment = new PinLoginDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_REQUEST_CODE", requestCode);
        bundle.putInt("KEY_INITIAL_LAYOUT_STATE", layoutState);
        bundle.putString("KEY_CURRENT_WEBVIEW_URL", webViewUrl);
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        return fragment;
    }

    private void resetPinInput() {
        mPinEditText.clearPin();
    }

    /**
     * Sets visibility, window mode and keyboard for a state; texts are set later by
     * applyContentState. States 11 and 13 leave the progress bar and the input views as they are,
     * and 11 does not change the window mode.
     */
    private void applyLayoutState(int layoutState, final String errorCode) {
        switch (layoutState) {
            case 60: // pin submitted, in progress
                setDialogFullscreen(true);
                mDialogContainerLayout.setVisibility(View.GONE);
                // While the PIN is being checked, the whole input group is hidden and only the
                // progress bar in the PIN container is shown.
                ViewCollections.set(mPinInputDialogViews, visibilitySetter, View.GONE);
                mPinLoginContainerLayout.setVisibility(View.VISIBLE);
                mPinLoginProgressBar.setVisibility(View.VISIBLE);
                break;
            case 50: // error
                setDialogFullscreen(true);
                mPinLoginProgressBar.setVisibility(View.GONE);
                mDialogContainerLayout.setVisibility(View.GONE);
                // The whole input group is made visible first; the lines after it then re-hide the
                // logo, the button or the PIN field per mode, so this order must stay.
                ViewCollections.set(mPinInputDialogViews, visibilitySetter, View.VISIBLE);
                if (AppSettings.isPinSetup()) {
                    mBrandLogoImage.setVisibility(View.GONE);
                    mNormalLoginButton.setVisibility(View.GONE);
                    // During setup, errors outside the fullscreen list remove the PIN field
                    // entirely, so setup cannot continue from this screen.
                    if (isFullscreenError(errorCode)) {
                        InputMethodUtils.showKeyboard(mPinEditText);
                    } else {
                        hidePinInput();
                    }
                } else {
                    mBrandLogoImage.setVisibility(View.VISIBLE);
                    mNormalLoginButton.setVisibility(View.VISIBLE);
                    if (isPinInputRetained(errorCode)) {
                        InputMethodUtils.showKeyboard(mPinEditText);
                    } else {
                        InputMethodUtils.hideKeyboard(requireActivity());
                    }
                }
                // For this code the details text is hidden in both modes, leaving only the error
                // text.
                if (errorCode.equals("UNAUTHORIZED_ACCOUNT")) {
                    mPinDetailsText.setVisibility(View.GONE);
                }
                break;
            case 10: // pin setup input
                setDialogFullscreen(true);
                mPinLoginProgressBar.setVisibility(View.GONE);
                mBrandLogoImage.setVisibility(View.GONE);
                InputMethodUtils.showKeyboard(mPinEditText);
                break;
            case 20: // pin login input
                setDialogFullscreen(true);
                mBrandLogoImage.setVisibility(View.VISIBLE);
                InputMethodUtils.showKeyboard(mPinEditText);
                mNormalLoginButton.setVisibility(View.VISIBLE);
                break;
            case 11: // pin setup confirm
                mBrandLogoImage.setVisibility(View.GONE);
                InputMethodUtils.showKeyboard(mPinEditText);
                break;
            // Setup is finished: the window shrinks to a normal dialog and the title and details
            // container replaces the PIN screen.
            case 13: // pin setup complete
                setDialogFullscreen(false);
                mPinLoginContainerLayout.setVisibility(View.GONE);
                mDialogContainerLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Sets texts for a state after applyLayoutState has run. State 60 has no case here, and
     * changeState does not call this method for 60.
     */
    private void applyContentState(int layoutState, String errorCode) {
        switch (layoutState) {
            case 10:
                mPinDetailsText.setText(getString(R.string.login_pin_setup_input_code_details));
                if (pinMismatch) {
                    // The mismatch message is shown only when state 10 is reached from a failed
                    // confirm; a fresh setup shows just the details text.
                    mPinEditText.markInvalid(true, true);
                    mLoginErrorDetailsText.setText(getString(R.string.login_pin_input_code_mismatch_details));
                }
                break;
            case 11:
                mPinDetailsText.setText(getString(R.string.login_pin_confirm_code_details));
                // The field is cleared so the confirm entry starts empty. That clear goes through
                // the PIN text watcher, which returns early because the length is below the digit
                // count.
                resetPinInput();
                break;
            case 13:
                mDialogTitleText.setText(getString(R.string.login_pin_activated_title));
                mDialogDetailsText.setText(getString(R.string.login_pin_activated_details));
                break;
            case 20:
                mPinDetailsText.setText(getString(R.string.login_pin_input_code_details));
                resetPinInput();
                break;
            case 50:
                mPinEditText.markInvalid(true, true);
                switch (errorCode) {
                    case "INCORRECT_PIN_THRESHOLD_EXCEEDED":
                    case "UNRECOGNIZED_DEVICE":
                    case "UNAUTHORIZED_ACCOUNT":
                    case "INVALID_USERNAME":
                    case "ACCOUNT_PENDING_PASSWORD_CHANGE":
                    case "EXPIRED_PIN_FOUND":
                    case "ACCOUNT_LOCKED":
                    case "PIN_DELETED":
                        // In login mode, the threshold and deleted-PIN codes get the coloured
                        // reactivation message, which is set as spannable so the span is kept. In
                        // setup mode, and for the other blocking codes, the plain mapped message
                        // is used.
                        if (!AppSettings.isPinSetup() && (errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorCode.equals("PIN_DELETED"))) {
                            mLoginErrorDetailsText.setText(getReactivatePinMessage(), TextView.BufferType.SPANNABLE);
                        } else {
                            mLoginErrorDetailsText.setText(getErrorMessage(errorCode));
                        }
                        // Every code in this group removes the PIN field and empties the details
                        // text, so no further entry is possible.
                        hidePinInput();
                        mPinDetailsText.setText("");
                        break;
                    case "INCORRECT_PIN":
                    case "INVALID_PIN":
                        // A wrong or invalid PIN keeps the field for another try; only setup mode
                        // empties the details text.
                        if (AppSettings.isPinSetup()) {
                            mPinDetailsText.setText("");
                        }
                        mLoginErrorDetailsText.setText(getErrorMessage(errorCode));
                        break;
                    default:
                        mLoginErrorDetailsText.setText(getErrorMessage(errorCode));
                }
                break;
        }
    }

    /**
     * Set the dialog fragment to fullscreen or normal
     */
    private void setDialogFullscreen(boolean isFullscreen) {
        // Returns early only when the activity is finishing and the requested mode equals the
        // current one; otherwise the window is always reconfigured.
        if (requireActivity().isFinishing() && isFullscreen == this.fullscreenActive) {
            return;
        }
        this.fullscreenActive = isFullscreen;

        Window window = requireDialog().getWindow();
        if (window != null) {
            window.setWindowAnimations(isFullscreen ?
                    R.style.Theme_PPBF_Dialog :
                    0);
            if (isFullscreen) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            } else {
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                // The decor view is hidden while the window shrinks to wrap-content, and the
                // one-time layout listener shows it again after the next layout pass. The resize
                // is therefore not visible, and the listener removes itself so later layouts are
                // not affected.
                window.getDecorView().setVisibility(View.GONE);
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                        window.getDecorView().setVisibility(View.VISIBLE);
                        window.getDecorView().removeOnLayoutChangeListener(this);
                    }
                });
            }
            // Fullscreen uses no window background; the normal dialog gets the rounded dialog
            // drawable.
            window.setBackgroundDrawable(isFullscreen ?
                    null :
                    ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.background_dialog, null));
        }
    }

    private void setLayoutState(int layoutState) {
        changeState(layoutState, null);
    }

    /**
     * Layout is applied before content, so texts land on views whose visibility is already final.
     * Then state 10 either finishes a mismatch cycle, clearing pinMismatch and firstPinEntry
     * without a second started event, or logs the start of setup; state 20 logs the start of
     * login.
     */
    private void changeState(int layoutState, String errorCode) {
        applyLayoutState(layoutState, errorCode);
        if (layoutState != 60) {
            applyContentState(layoutState, errorCode);
        }

        switch (layoutState) {
            case 10:
                if (pinMismatch) {
                    pinMismatch = false;
                    firstPinEntry = null;
                } else {
                    analytics.trackEvent("started", getString(R.string.ga_pin_setup_label), getString(R.string.ga_pin_cd3));
                }
                break;
            case 20:
                analytics.trackEvent("started", getString(R.string.ga_pin_label), getString(R.string.ga_pin_cd3));
                break;
        }
    }

    @Override
    protected void injectDependencies(LoginFragmentInjector injector) {
        injector.injectPinLoginFragment(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When getShowsDialog() is false, none of the pin setup below runs.
        if (!getShowsDialog()) {
            return;
        }

        // Orientation is locked to portrait while the dialog is shown. onDestroy and the switch out of
        // full screen restore the user setting.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The global PIN-setup flag must be set before the first state is applied, because
        // getErrorMessage, applyLayoutState and onError branch on it. The text listeners are
        // attached only after the first state has been applied.
        AppSettings.setPinSetup(initialLayoutState == 10);
        setLayoutState(initialLayoutState);
        addTextListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is not shown as a dialog, the base class supplies the view and the
        // dialog layout is not inflated.
        if (!getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        return inflater.inflate(R.layout.fragment_pin_dialog, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A finishing activity is left alone; otherwise the portrait lock from onActivityCreated
        // is lifted when the fragment is destroyed.
        if (requireActivity().isFinishing()) {
            return;
        }
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus goes to the PIN field when it is shown and otherwise to the dialog layout,
        // matching hidePinInput, so key input keeps a target after resuming.
        if (mPinEditText != null && mPinEditText.getVisibility() == View.VISIBLE) {
            mPinEditText.requestFocus();
        } else if (layoutPinDialog != null) {
            layoutPinDialog.requestFocus();
        }
    }

    @Override
    public void onRequestFailed() {
        // Switches to the error state only when isAdded() holds.
        if (isAdded()) {
            changeState(50, "GENERIC_ERROR");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!getShowsDialog()) {
            return;
        }

        // The root must be focusable in touch mode and hold focus so the back key reaches onKey
        // even when no input field has focus.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setClickable(false);
        view.setOnKeyListener(this);
    }

    @OnClick(R.id.button_pin_ok)
    protected void onConfirmButtonClicked() {
        // Sends the same single flag as the back key does for request code 2.
        dispatchSingleFlag(null, true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog theme here is the same style setDialogFullscreen uses for window animations
        // in fullscreen mode.
        return new Dialog(getActivity(), R.style.Theme_PPBF_Dialog);
    }

    @Override
    public void onAuthenticated() {
        // The page is opened and the done state shown before the base class handles
        // authentication. The analytics label is empty unless the login store reports a first
        // setup.
        openPage("pin");
        setLayoutState(13);
        super.onAuthenticated();
        String label = getLoginStore().isFirstSetup() ? getString(R.string.ga_first_setup_label) : "";
        analytics.trackEvent("completed pin set up", label, getString(R.string.ga_pin_cd3));
    }

    @Override
    public void onError(final String errorCode) {
        // A null code is handled as a failed request, which shows GENERIC_ERROR if the fragment is
        // still added.
        if (errorCode == null) {
            onRequestFailed();
            return;
        }

        // The error state is shown before the flags and analytics below, so the UI already
        // reflects the code whatever they do.
        changeState(50, errorCode);

        // The threshold and deleted-PIN codes also dispatch four false flags; only setup mode logs
        // the disabled-PIN event for them.
        if (errorCode.equals("INCORRECT_PIN_THRESHOLD_EXCEEDED") || errorCode.equals("PIN_DELETED")) {
            dispatchFlags(false, false, false, false);
            if (AppSettings.isPinSetup()) {
                analytics.trackEvent("opened", getString(R.string.ga_pin_disabled_label), getString(R.string.ga_pin_cd3));
            }
        }

        // Analytics is sent only in setup mode: a wrong or invalid PIN counts as a submission
        // error, and every other code, including the offline one, is logged as blocked with the
        // code as label.
        if (errorCode.equals("INCORRECT_PIN") || errorCode.equals("INVALID_PIN")) {
            if (AppSettings.isPinSetup()) {
                analytics.trackEvent("submission error", getString(R.string.ga_pin_label), getString(R.string.ga_pin_cd3));
            }
        } else if (AppSettings.isPinSetup()) {
            analytics.trackEvent("pin login blocked", errorCode, getString(R.string.ga_pin_cd3));
        }
    }

    @OnClick(R.id.button_normal_login)
    protected void onNormalLoginButtonClicked() {
        // Switching to password login needs a connection; offline, the same error state as an
        // offline PIN entry is shown.
        if (ConnectivityChecker.isConnected()) {
            continueWithFlags(true, false, true);
            analytics.trackEvent("clicked", getString(R.string.ga_use_password_label), getString(R.string.ga_pin_cd3));
        } else {
            onError("NO_INTERNET_CONNECTION");
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

        // Back is always consumed, even for an unsupported request code, which is only logged; any
        // other key returns false and so passes through to the PIN field. Request code 1 depends
        // on session state: inactive dispatches the single flag, active continues with flags.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (this.requestCode) {
                case 1:
                    if (!sessionState.isActive()) {
                        dispatchSingleFlag(null, true);
                    } else {
                        continueWithFlags(false, false, true);
                    }
                    break;
                case 2:
                    dispatchSingleFlag(null, true);
                    break;
                case 3:
                    dispatchSingleFlag(false, true);
                    break;
                default:
                    ErrorLogger.log(new Throwable("Request code not supported: " + this.requestCode));
                    break;
            }
            return true;
        }
        return false;
    }
}
