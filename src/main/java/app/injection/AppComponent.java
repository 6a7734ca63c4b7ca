/*
 * Declares the app-wide graph: two methods create per-screen injectors from a module, and five
 * getters return shared application objects that the generated component creates once each.
 */
package app.injection;

import analytics.AnalyticsTracker;
import handlers.PushHandler;
import session.SessionState;

import modules.ActivityModule;
import modules.LoginFragmentModule;

import config.ConfigProvider;

import settings.AppSettings;

public interface AppComponent {
    MainActivityInjector mainActivitySubcomponent(ActivityModule module);
    LoginFragmentInjector loginFragmentSubcomponent(LoginFragmentModule module);

    AnalyticsTracker getAnalyticsTracker();
    SessionState getSessionStore();
    ConfigProvider getConfigProvider();
    AppSettings getAppSettings();
    PushHandler getPushHandler();
}
