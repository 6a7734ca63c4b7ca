/*
 * Callbacks through which PinLoginPresenter reports redirects, authentication, session checks,
 * failures and session cookies to its view.
 */
package com.dalribex.login;

import java.util.List;

interface LoginView {
    void onRedirect(String location, List<String> setCookieHeaders);

    void onAuthenticated();

    void onCheckComplete();

    void onRequestFailed();

    void onError(String status);

    void onSessionCookieReceived(String sessionCookie);
}
