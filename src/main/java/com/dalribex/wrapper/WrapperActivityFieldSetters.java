package com.dalribex.wrapper;

import analytics.AnalyticsTracker;

import config.Jurisdiction;
import config.LinkHandler;

import navigation.Navigator;

import app.auth.EvdeDexController;
import services.LoginFlow;
import services.PushHandler;
import services.RequestInterceptor;

import web.WebViewFactory;

public final class WrapperActivityFieldSetters
{
    public static void setAnalytics(WrapperActivity target, AnalyticsTracker analytics) {
        target.analytics = analytics;
    }

    public static void setJurisdictionProvider(WrapperActivity target, jf.a_2<Jurisdiction> jurisdictionProvider) {
        target.jurisdictionProvider = jurisdictionProvider;
    }

    public static void setEvdeDexControllerProvider(WrapperActivity target, jf.a_2<EvdeDexController> evdeDexControllerProvider) {
        target.evdeDexControllerProvider = evdeDexControllerProvider;
    }

    public static void setLoginFlowProvider(WrapperActivity target, jf.a_2<LoginFlow> loginFlowProvider) {
        target.loginFlowProvider = loginFlowProvider;
    }

    public static void setLinkHandler(WrapperActivity target, LinkHandler linkHandler) {
        target.linkHandler = linkHandler;
    }

    public static void setWebViewProvider(WrapperActivity target, jf.a_2<WebViewFactory> webViewProvider) {
        target.webViewProvider = webViewProvider;
    }

    public static void setNavigator(WrapperActivity target, Navigator navigator) {
        target.navigator = navigator;
    }

    public static void setInterceptorProvider(WrapperActivity target, jf.a_2<RequestInterceptor> interceptorProvider) {
        target.interceptorProvider = interceptorProvider;
    }

    public static void setPushHandler(WrapperActivity target, PushHandler pushHandler) {
        target.pushHandler = pushHandler;
    }
}
