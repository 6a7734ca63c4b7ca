/*
 * Static setters that write injected dependencies straight into WrapperActivity's fields, one
 * setter per field, so an injection layer can fill an activity it did not construct. Several
 * values arrive as dagger Lazy wrappers, so the underlying object is only created when the
 * activity first calls get() on it. The setters keep no state and do no checks: null is stored as
 * given, and calling a setter again overwrites the earlier value. Order between the setters does
 * not matter, since each touches a separate field.
 */
package com.dalribex.wrapper;

import analytics.AnalyticsTracker;

import config.JurisdictionResponseWrapper;

import dagger.Lazy;

import handlers.Interceptor;
import handlers.JurisdictionResolver;
import handlers.LoginFlowStarter;
import handlers.PushHandler;

import navigation.Navigator;

import app.auth.EvdeDexController;
import web.WebViewConfigurator;

public final class WrapperActivityFieldSetters
{
    public static void setAnalytics(WrapperActivity target, AnalyticsTracker analytics) {
        target.analytics = analytics;
    }

    public static void setJurisdictionResolverProvider(WrapperActivity target, Lazy<JurisdictionResolver> jurisdictionResolverProvider) {
        target.jurisdictionResolverProvider = jurisdictionResolverProvider;
    }

    public static void setEvdeDexControllerProvider(WrapperActivity target, Lazy<EvdeDexController> evdeDexControllerProvider) {
        target.evdeDexControllerProvider = evdeDexControllerProvider;
    }

    public static void setLoginFlowProvider(WrapperActivity target, Lazy<LoginFlowStarter> loginFlowProvider) {
        target.loginFlowProvider = loginFlowProvider;
    }

    /**
     * Unlike most values here, this one is stored directly rather than behind a Lazy wrapper, so
     * it already exists when set.
     */
    public static void setLinkHandler(WrapperActivity target, JurisdictionResponseWrapper linkHandler) {
        target.linkHandler = linkHandler;
    }

    public static void setWebViewConfiguratorProvider(WrapperActivity target, Lazy<WebViewConfigurator> webViewConfiguratorProvider) {
        target.webViewConfiguratorProvider = webViewConfiguratorProvider;
    }

    public static void setNavigator(WrapperActivity target, Navigator navigator) {
        target.navigator = navigator;
    }

    public static void setInterceptorProvider(WrapperActivity target, Lazy<Interceptor> interceptorProvider) {
        target.interceptorProvider = interceptorProvider;
    }

    public static void setPushHandler(WrapperActivity target, PushHandler pushHandler) {
        target.pushHandler = pushHandler;
    }
}
