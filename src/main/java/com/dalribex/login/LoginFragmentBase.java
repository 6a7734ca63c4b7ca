package com.dalribex.login;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import browser.CookieHelper;
import browser.InputMethodUtils;
import logging.ErrorLogger;
import mvp.MvpFragment;
import navigation.LoginFlowListener;

/**
 * Base for login fragments that report their outcome to the attached activity through
 * LoginFlowListener.
 */
public abstract class LoginFragmentBase extends MvpFragment<LoginView, PinLoginPresenter> implements LoginView {
    private static final Integer EXPECTED_COUNT = 3;
    /**
     * The LoginFlowListener listener to report to
     */
    protected LoginFlowListener loginFlowListener;

    /**
     * The current webview url
     */
    protected String currentWebViewUrl;

    /**
     * The initial state for the layout
     */
    protected int initialLayoutState;

    /**
     * The state that the layout is currently in
     */
    protected int layoutState = 1;

    /**
     * The request code
     */
    protected int requestCode;

    /**
     * Keeps only the non-null flags, in argument order, so positions shift: (null, null, true)
     * gives [true], not three entries.
     */
    private List<Boolean> buildFlagList(final Boolean cookieReceived,
                                        final Boolean isAuthenticated,
                                        final Boolean isSSOPage) {
        final List<Boolean> resultList = new ArrayList<>(EXPECTED_COUNT);

        if (cookieReceived != null) {
            resultList.add(cookieReceived);
        }

        if (isAuthenticated != null) {
            resultList.add(isAuthenticated);
        }

        if (isSSOPage != null) {
            resultList.add(isSSOPage);
        }

        return resultList;
    }

    protected void continueWithFlags(final Boolean cookieReceived,
                                     final Boolean isAuthenticated,
                                     final Boolean isSSOPage) {
        dispatchFlags(cookieReceived, isAuthenticated, isSSOPage, true);
    }

    protected void dispatchFlags(final Boolean cookieReceived,
                                 final Boolean isAuthenticated,
                                 final Boolean isSSOPage,
                                 final boolean shouldFinishView) {
        // Only an explicit false opens the SSO page; null leaves the page as it is. This happens
        // before the listener is told.
        if (isSSOPage != null && !isSSOPage) {
            openPage("ssoPage");
        }

        final List<Boolean> booleanList = buildFlagList(cookieReceived, isAuthenticated, isSSOPage);

        /*
         * If we haven't been given any checks then mark the layout state as disabled, then
         * notify the listener of the layout state and the given checks
         */
        if (booleanList.isEmpty()) {
            layoutState = 0;
        }

        // The listener is null when the attached context is not a LoginFlowListener;
        // results are then dropped.
        if (loginFlowListener != null) {
            loginFlowListener.onJsCallback(requestCode, layoutState, booleanList);
        }

        if (shouldFinishView) {
            dismiss();
        }
    }

    /**
     * Only the third flag is sent, so the listener gets [showWebView], or an empty list with
     * layout state 0 when it is null.
     */
    protected void dispatchSingleFlag(final Boolean showWebView,
                                      final boolean shouldFinishView) {
        dispatchFlags(null, null, showWebView, shouldFinishView);
    }

    /**
     * Registers the attached context as the listener to report back success / failure
     *
     * @param context the context of the current attached activity
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // A failed cast is only logged, which leaves loginFlowListener null.
            loginFlowListener = (LoginFlowListener) context;
        } catch (final ClassCastException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Reports the given URL to the listener and dismisses this fragment
     *
     * @param url the URL to report
     */
    protected void finishWithUrl(final String url) {
        // State 3 comes with a one-element list holding the URL rather than Boolean flags.
        layoutState = 3;
        final List<String> result = new ArrayList<>(1);
        result.add(url);
        if (loginFlowListener != null) {
            loginFlowListener.onJsCallback(requestCode, layoutState, result);
        }

        dismiss();
    }

    protected void openPage(final String page) {
        getPageController().showPage(page);
    }

    /**
     * Reads the current webview URL, the initial layout state and the request code
     * from the arguments
     *
     * @param savedInstanceState the most recent saved instance of this fragment
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        if (args != null) {
            currentWebViewUrl = args.getString("KEY_CURRENT_WEBVIEW_URL");
            initialLayoutState = args.getInt("KEY_INITIAL_LAYOUT_STATE");
            requestCode = args.getInt("KEY_REQUEST_CODE");
        }

        // Also true when there are no arguments, since the field then keeps its default of 0.
        if (initialLayoutState == 0) {
            setShowsDialog(false);
        }
    }

    @Override
    public void onRedirect(final String location, final List<String> setCookieHeaders) {
        // Every Set-Cookie header is stored against the redirect location before the fragment is
        // dismissed.
        for (final String header : setCookieHeaders) {
            CookieHelper.setCookie(location, header);
        }

        finishWithUrl(location);
    }

    @Override
    public void onAuthenticated() {
        // Reports success but leaves the view open (shouldFinishView is false).
        dispatchSingleFlag(true, false);
    }

    /**
     * Validates the session on resume for the supported request codes
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!getShowsDialog()) {
            // Only request codes 3 and 4 start a session check; any other code is logged and
            // nothing is sent.
            if (requestCode == 3
                    || requestCode == 4) {
                getPresenter().validateSession();
            } else {
                ErrorLogger.logUnexpected(new Throwable("Request code not supported: " + requestCode));
            }
        }
    }

    /**
     * Closes the keyboard before dismissing, unless the activity is finishing
     */
    @Override
    public void dismiss() {
        InputMethodUtils.hideKeyboard(requireActivity());

        // The keyboard is hidden first; when the activity is finishing, super.dismiss() is skipped
        // entirely.
        if (requireActivity().isFinishing()) {
            return;
        }

        final Window activityWindow = requireActivity().getWindow();

        if (activityWindow != null) {
            activityWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }

        super.dismiss();
    }

    /**
     * Reports the flags for the current request code once the session check is complete
     */
    @Override
    public void onCheckComplete() {
        // Code 4 reports [true, false, false] and closes; any other code sends a single false,
        // which also opens the SSO page, then closes.
        if (requestCode == 4) {
            dispatchFlags(true, false, false, true);
        } else {
            dispatchSingleFlag(false, true);
        }
    }

    @Override
    public void onSessionCookieReceived(final String sessionCookie) {
        // Store the session cookie for the current webview URL
        CookieHelper.setCookie(currentWebViewUrl, sessionCookie);

        // Reported as [false, true, true]; the SSO page is not opened because isSSOPage is true.
        continueWithFlags(
                false,
                true,
                true
        );
    }
}
