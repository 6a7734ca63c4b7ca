package com.dalribex.ui.base;

import services.SessionState;

public final class BaseActivityInjector {
    public static void setSession(BaseActivity target, SessionState session) {
        target.session = session;
    }
}
