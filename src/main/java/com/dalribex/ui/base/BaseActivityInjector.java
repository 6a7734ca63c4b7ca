/*
 * Sets BaseActivity's package-private session field from outside the class.
 */
package com.dalribex.ui.base;

import session.SessionState;

public final class BaseActivityInjector {
    public static void setSession(BaseActivity target, SessionState session) {
        target.session = session;
    }
}
