/*
 * Chrome client that WebViewFragment extends, replacing the WebView's default handling of popups,
 * JavaScript dialogs, camera requests and fullscreen video. A popup gets a throwaway WebView whose
 * navigations are rerouted: game-launch URLs go to the host callback, and other web URLs open in a
 * custom tab, each first logged as an analytics event. Alerts and confirms become non-cancelable
 * dialogs whose buttons settle the JsResult. Fullscreen video is added over the decor view after
 * the UI flags and orientation are saved, and onHideCustomView puts the flags back.
 */
package com.dalribex.wrapper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import analytics.AnalyticsTracker;

import application.App;

import androidx.browser.customtabs.CustomTabsIntent;

import browser.CustomTabsHelper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;
import app.R;

import prompts.DialogBuilder;

import webview.WrapperCallback;

class WrapperChromeClient extends WebChromeClient
{
    /**
     * Button handlers used by the dialog lambdas; the dialog and action arguments are ignored, and
     * only the JsResult is settled.
     */
    private static void confirmAlert(final JsResult result, final MaterialDialog dialog, final DialogAction which) {
        result.confirm();
    }

    private static void confirmDialog(final JsResult result, final MaterialDialog dialog, final DialogAction which) {
        result.confirm();
    }

    private static void cancelDialog(final JsResult result, final MaterialDialog dialog, final DialogAction which) {
        result.cancel();
    }

    private final Activity activity;
    private final WrapperCallback host;
    /**
     * Non-null only while a fullscreen view is shown; onShowCustomView uses this to detect a
     * second show.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    /**
     * Orientation and system UI flags captured on show and written back on hide.
     */
    private int savedOrientation;
    private int savedUiVisibility;

    WrapperChromeClient(final Activity activity, final WrapperCallback host) {
        this.activity = activity;
        this.host = host;
    }
    
    private AnalyticsTracker getAnalyticsTracker(final Activity activity) {
        // Reaches the tracker through the application context, which must be an App.
        return ((App) activity.getApplicationContext()).getComponent().getAnalyticsTracker();
    }
    
    @Override
    public Bitmap getDefaultVideoPoster() {
        // A new ARGB_8888 bitmap is fully transparent, so videos without a poster show a blank
        // 10x10 image instead of the platform default.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
    
    // New windows are never shown in-app: launch links go to the host, other web URLs open in a custom tab.
    @Override
    public boolean onCreateWindow(final WebView webView, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
        // Never added to a layout; it only exists to receive the popup's navigations through the
        // client below.
        final WebView newWebView = new WebView(this.activity);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // A null URL is swallowed: returning true stops the popup from loading anything.
                if (url == null) {
                    return true;
                }
                WrapperChromeClient.this.trackOpenedUrl(WrapperChromeClient.this.activity, url);
                if (GameWrapperFragment.WrapperCompanion.matchesAction(url, "launch")) {
                    WrapperChromeClient.this.host.launchGame(url);
                    return true;
                }
                final CustomTabsIntent customTabsIntent = CustomTabsHelper.createCustomTabsIntent(WrapperChromeClient.this.activity);
                // URLs that fail the WEB_URL pattern, such as custom schemes, open nothing but are
                // still tracked above.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    CustomTabsHelper.openCustomTab(WrapperChromeClient.this.activity, customTabsIntent, url);
                }
                return true;
            }
        });
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }
    
    @Override
    public void onHideCustomView() {
        ((FrameLayout)this.activity.getWindow().getDecorView()).removeView(this.customView);
        this.customView = null;
        this.activity.getWindow().getDecorView().setSystemUiVisibility(this.savedUiVisibility);
        // The saved orientation is restored here but replaced by SCREEN_ORIENTATION_USER a few
        // steps later, so that orientation stays in effect.
        this.activity.setRequestedOrientation(this.savedOrientation);
        // Tells the WebView the fullscreen view is gone so it can leave fullscreen playback.
        this.customViewCallback.onCustomViewHidden();
        this.customViewCallback = null;
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    
    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        // Not cancelable, so the only way out is OK, which confirms the result and lets the page's
        // alert() return.
        new DialogBuilder((Activity)view.getContext()).useDefaults().message(message).cancelable(false).positiveText(android.R.string.ok).onPositive((dialog, which) -> confirmAlert(result, dialog, which)).show();
        return true;
    }
    
    @Override
    public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
        // OK confirms and Cancel cancels, so the page's confirm() returns true or false
        // respectively.
        new DialogBuilder((Activity)view.getContext()).useDefaults().message(message).cancelable(false).positiveText(android.R.string.ok).negativeText(android.R.string.cancel).onPositive((dialog, which) -> confirmDialog(result, dialog, which)).onNegative((dialog, which) -> cancelDialog(result, dialog, which)).show();
        return true;
    }
    
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // Only video capture is acted on; other resources, such as audio, are not granted here.
        for (final String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                this.requestCameraPermission(request);
            }
        }
    }
    
    private void requestCameraPermission(final PermissionRequest request) {
        // On denial, this listener shows a snackbar with a settings button over the activity's
        // content view.
        final SnackbarOnDeniedPermissionListener snackbarPermissionListener = SnackbarOnDeniedPermissionListener.Builder.with(this.activity.findViewById(android.R.id.content), R.string.msg_error_camera_access).withOpenSettingsButton(R.string.action_settings).withCallback(new Snackbar.Callback() {}).build();
        final PermissionListener grantedPermissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted(final PermissionGrantedResponse response) {
                // Grants only video capture, even if the page asked for more, and runs the grant
                // on the UI thread.
                WrapperChromeClient.this.activity.runOnUiThread(() -> grant(request));
            }
            
            @Override
            public void onPermissionDenied(final PermissionDeniedResponse response) {
            }
            
            @Override
            public void onPermissionRationaleShouldBeShown(final com.karumi.dexter.listener.PermissionRequest permissionRequest, final PermissionToken token) {
                // Continues straight to the system prompt without showing a rationale first.
                token.continuePermissionRequest();
            }
            
            private static void grant(final PermissionRequest request) {
                request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
            }
        };
        // Both listeners receive each result: the first grants the web request, the second shows
        // the snackbar on denial.
        Dexter.withActivity(this.activity).withPermission(Manifest.permission.CAMERA).withListener(new CompositePermissionListener(new PermissionListener[] { grantedPermissionListener, snackbarPermissionListener })).check();
    }
    
    @Override
    public void onShowCustomView(final View view, final CustomViewCallback callback) {
        // A second show while one is displayed hides the current view and ignores the new one.
        if (this.customView != null) {
            this.onHideCustomView();
            return;
        }
        this.customView = view;
        // Current state is captured before anything changes, so hide can restore it.
        this.savedUiVisibility = this.activity.getWindow().getDecorView().getSystemUiVisibility();
        this.savedOrientation = this.activity.getRequestedOrientation();
        this.customViewCallback = callback;
        final FrameLayout decor = (FrameLayout)this.activity.getWindow().getDecorView();
        // Added at full size on top of everything in the decor view.
        decor.addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // 5894: immersive sticky fullscreen flags
        this.activity.getWindow().getDecorView().setSystemUiVisibility(5894);
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    
    private void trackOpenedUrl(final Activity activity, final String url) {
        // Uses the custom-tab label from resources, with the URL as the value; called before the
        // URL is routed.
        this.getAnalyticsTracker(activity).trackEvent("opened", this.activity.getString(R.string.ga_chrome_tab_label), url);
    }
}
