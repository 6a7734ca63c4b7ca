/*
 * Hosts the web wrapper. A WebViewFragment is added hidden at creation and shown once the page
 * reports ready and the activity can still commit fragment transactions. Startup begins with an
 * update check once the device is online. Listener callbacks for loaded config, resolved
 * jurisdiction, web readiness and session tokens then fill the session, apply locale and analytics
 * consent, and start sign-in. Push notifications, deep links and web URL intents are routed to the
 * JS bridge, custom tabs or the WebView and tracked through analytics and Neolane. Flags such as
 * loginCheckStarted, pendingStart and deepLinkPending carry state between lifecycle callbacks and
 * these listeners.
 */
package com.dalribex.wrapper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.neolane.android.v1.NeolaneException;
import app.R;
import com.dalribex.data.helper.model.JurisdictionResponse;
import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.refactor.update.UpdateManager;
import com.dalribex.ui.base.BaseActivity;
import com.dalribex.ui.common.widget.CustomSnackbar;
import com.dalribex.ui.common.widget.RateMyApp;
import com.dalribex.wrapper.js.JsBridge;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import webview.UrlHandler;
import webview.WrapperCallback;

import app.auth.EvdeDexController;

import browser.ContextDefaultsKt;
import browser.CustomTabsHelper;
import browser.IntentUtil;
import browser.JsonUtil;
import browser.JurisdictionUtils;
import browser.LocaleStringsKt;
import browser.NotificationSportType;

import campaign.NeolaneClientProvider;
import campaign.NeolaneSender;

import handlers.Interceptor;
import handlers.JurisdictionResolver;
import handlers.LoginFlowStarter;
import handlers.PushHandler;

import dagger.Lazy;

import logging.ErrorLogger;

import navigation.LoginFlowListener;
import navigation.Navigator;

import network.ConnectivityChecker;

import prompts.DialogBuilder;

import requests.RequestDialog;

import analytics.AnalyticsTracker;

import settings.AppSettings;

import config.JurisdictionResponseWrapper;
import web.WebViewConfigurator;

import webview.WebViewListener;

/**
 * Displays the web wrapper inside a WebView.
 */
public abstract class WrapperActivity extends BaseActivity implements
        LoginFlowStarter.Callback,
        LoginFlowListener,
        UpdateManager.Listener,
        WebViewListener,
        Navigator.Listener,
        JurisdictionResolver.Listener,
        WrapperCallback,
        CustomSnackbar.ConnectivityChangeCallback,
        PushHandler.Listener,
        Interceptor.Listener {

    /**
     * Bound by WrapperActivity_ViewBinding when the layout is set; MainActivity shows it for the
     * rate prompt.
     */
    @BindView(R.id.rma_container) protected RateMyApp rateMyAppCard;
    /**
     * Set in onJurisdictionResolved; loadUrl and the assets URL in onWebReady read it.
     */
    protected String jurisdiction;
    /**
     * A URL restored from saved state or taken from a web URL intent in onResume; the next loadUrl
     * uses it once in place of its argument, then clears it.
     */
    protected String pendingUrl;
    protected JurisdictionResponseWrapper linkHandler;
    protected WebViewFragment wrapperFragment;
    private GameWrapperFragment overlayFragment;
    /**
     * Set by onWebReady when fragments could not be shown; onResumeFragments then shows the
     * wrapper.
     */
    private boolean pendingStart;
    /**
     * Result of validateEnvironment in onConfigLoaded; gates SSO sign-in, push registration and
     * deep link opening.
     */
    private boolean sessionValid;
    /**
     * True when the current intent is a push message at config load; onWebReady passes it to the
     * navigator and then clears it.
     */
    private boolean deepLinkPending;
    /**
     * Makes the update check run once per activity; later calls to startSessionCheck may start
     * login instead.
     */
    private boolean loginCheckStarted = false;

    /**
     * Dagger Lazy values: each dependency is created on the first get() and reused after that.
     */
    Lazy<LoginFlowStarter> loginFlowProvider;
    PushHandler pushHandler;
    Navigator navigator;
    Lazy<WebViewConfigurator> webViewConfiguratorProvider;
    Lazy<EvdeDexController> evdeDexControllerProvider;
    Lazy<JurisdictionResolver> jurisdictionResolverProvider;
    Lazy<Interceptor> interceptorProvider;
    AnalyticsTracker analytics;

    private void startLoginFlow() {
        loginFlowProvider.get().start(this);
    }

    private void handleLaunch(String url) {
        // Only URLs that GameWrapperFragment recognises as the "launch" action are passed on;
        // others are ignored.
        if (GameWrapperFragment.WrapperCompanion.matchesAction(url, "launch")) {
            launchGame(url);
        }
    }

    private void onTerritoryRetry(String territory, MaterialDialog dialog, DialogAction which) {
        analytics.trackEvent(
                "clicked",
                getString(R.string.ga_territory_block_try_again_label),
                territory);
        // After logging the retry click with the territory tag, the login flow restarts.
        startLogin();
    }

    private void handleDeepLinkBundle(Bundle extras) {
        // The whole extras bundle is serialized to JSON for the web page.
        wrapperFragment.getJsBridge().sendMessage(JsonUtil.toJson(extras), false);
    }

    private void handlePushMessage(PushMessage message) {
        final String json = message.toJsonValue().toString();
        wrapperFragment.getJsBridge().sendMessage(json, false);
    }

    private void updateBackgroundTheme(final boolean enabled) {
        final WebView webView = wrapperFragment.getWebView();
        // Does nothing until the WebView is ready and the wrapper is visible. Enabled restores the
        // normal background at full opacity and resumes the WebView. Disabled switches to the dark
        // background, dims the view to 0.2 and pauses it. Either change fades over 250 ms.
        if (wrapperFragment.isWebViewReady() && wrapperFragment.isWrapperVisible()) {
            float alpha;
            if (enabled) {
                getWindow().setBackgroundDrawableResource(R.color.background);
                alpha = 1.0f;
                webView.onResume();
            } else {
                getWindow().setBackgroundDrawableResource(R.color.background_dark);
                alpha = 0.2f;
                webView.onPause();
            }
            webView.animate().alpha(alpha).setDuration(250);
        }
    }

    private void showWrapperFragment() {
        // Returns early when already visible, so repeated calls from onResumeFragments or
        // listeners are harmless.
        if (wrapperFragment.isWrapperVisible()) {
            return;
        }
        int color = ContextCompat.getColor(this, R.color.primary_dark);
        getWindow().setStatusBarColor(color);
        // commitNow throws once state is saved, which is why every caller checks canShowFragments
        // or an equivalent condition first.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, 0)
                .show(wrapperFragment)
                .commitNow();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    private void startSessionCheck() {
        // On later calls, login starts only if the fragment neither blocks navigation nor holds a
        // pending URL. Once onWebReady has blocked navigation, these calls do nothing.
        if (loginCheckStarted) {
            if (!wrapperFragment.getNavigationBlocked() && TextUtils.isEmpty(wrapperFragment.getPendingUrl())) {
                startLogin();
            }
            return;
        }
        loginCheckStarted = true;
        // The first call runs the update check with this activity as its listener.
        UpdateManager.from(this).check(this);
    }

    private void trackNeolaneEvent(String deliveryId, String messageId) {
        NeolaneSender sender = new NeolaneSender(NeolaneClientProvider.getClient());

        // messageId must be a decimal integer string, or Integer.valueOf throws
        // NumberFormatException. The results of the send are ignored.
        sender.sendEvent(Integer.valueOf(messageId), deliveryId, new NeolaneSender.Callback() {
            @Override public void onError(NeolaneException error, Object userData) {}
            @Override public void onSuccess(String response, Object userData) {}
            @Override public void onIoError(IOException error, Object userData) {}
        });
    }

    private void trackPushOpen(Bundle extras, String action) {
        String deliveryId = extras.getString("_dId");
        String messageId = extras.getString("_mId");
        String locationValue = pushHandler.extractUrl(extras);
        String eventLabel = getResources().getString(R.string.ga_push_notifications_label);
        String mediaUrl = extras.getString("media_attachment_url");
        List<String> validExtensions = Arrays.asList("jpeg", "jpg", "png");
        String extension = "";

        trackNeolaneEvent(deliveryId, messageId);

        // With a media attachment, the event counts as a rich push. The extension is the text
        // after the last dot, lowercased, and kept only if it is jpeg, jpg or png: "banner.PNG"
        // gives "png", while "clip.mp4" gives "".
        if (mediaUrl != null) {
            eventLabel = getResources().getString(R.string.ga_rich_push_notifications_label);
            extension = mediaUrl.substring(mediaUrl.lastIndexOf(".") + 1);
            extension = LocaleStringsKt.toLowerCaseEnglish(extension);
            if (!validExtensions.contains(extension)) {
                extension = "";
            }
        }

        // The category argument is always the plain push label, while eventLabel switches to the
        // rich label for media pushes.
        analytics.trackPushEvent(
                "clicked",
                getResources().getString(R.string.ga_push_notifications_label),
                eventLabel,
                locationValue,
                LocaleStringsKt.toLowerCaseEnglish(action),
                getResources().getString(R.string.ga_adobe_platform),
                extension
        );
    }

    private void trackUrbanAirshipPush(PushMessage message) {
        String type = message.getPushBundle().getString("TYPE");
        // Pushes without a TYPE extra are not tracked.
        if (type == null) {
            return;
        }

        // The sport name comes from the TYPE value, and the lowercased TYPE is sent as the action.
        String sport = NotificationSportType.INSTANCE.getSportTypeName(type, this);
        String platform = getResources().getString(R.string.ga_urban_airship_platform);

        analytics.trackPushAction(
                "clicked",
                getResources().getString(R.string.ga_push_notifications_label),
                getResources().getString(R.string.ga_push_notifications_label),
                sport,
                LocaleStringsKt.toLowerCaseEnglish(type),
                platform
        );
    }

    private void sendPushChannelId() {
        String channelId = UAirship.shared().getChannel().getId();
        // Sent only when Airship has a channel id and push is enabled. The bridge gets the current
        // id, the id stored in the session and the Airship app key.
        if ((channelId != null) && (AppSettings.isPushEnabled())) {
            wrapperFragment.getJsBridge().registerChannel(
                    channelId,
                    getSession().getChannelId(),
                    UAirship.shared().getAirshipConfigOptions().appKey
            );
        }
    }

    @Override
    public void share(String shareContent) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.refer_and_earn_share_title)));
    }

    @Override
    public void navigateHome() {
        navigator.goHome();
    }

    @Override
    public void launchGame(String url) {
        String refererUrl = wrapperFragment.getWebView().getUrl();
        // headers.put requires the map returned by emptyMap to be mutable; the current WebView URL
        // becomes the Referer.
        Map<String, String> headers = ContextDefaultsKt.emptyMap(this);
        headers.put("Referer", refererUrl);
        GameWrapperFragment.WrapperCompanion.logNavigation(refererUrl, url, "launch", headers);
    }

    @Override
    public void showWrapperIfReady() {
        if (canShowFragments()) {
            showWrapperFragment();
        }
    }

    protected void setupWrapperFragment() {
        wrapperFragment = WebViewFragment.newInstance();
        // Added hidden under TAG_WRAPPER_FRAGMENT, which recreate looks up. commitNow makes the
        // fragment exist as soon as this returns.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_content, wrapperFragment, "TAG_WRAPPER_FRAGMENT")
                .hide(wrapperFragment)
                .commitNow();
    }

    public boolean canShowFragments() {
        // Guards fragment transactions and dialogs: the activity must be resumed, its state not
        // yet saved and it must not be finishing.
        return isActivityResumed() && !isStateSaved() && !isFinishing();
    }

    @Override
    public void showLoginDialog(int requestCode, int initialLayoutState, String webViewUrl) {
        // When the condition fails, the request is dropped, not queued.
        if (isActivityResumed() && !isStateSaved() && !isFinishing()) {
            PinLoginDialogFragment dialogFragment = PinLoginDialogFragment.newInstance(
                    requestCode,
                    initialLayoutState,
                    webViewUrl
            );
            dialogFragment.show(getSupportFragmentManager(), "TAG_LOGIN_DIALOG_FRAGMENT");
        }
    }

    @Override
    public void handlePushAction(PushMessage message, String actionId, String actionValue) {
        // If either the action id or the value is missing, the whole message goes to the web page
        // and is tracked as an Airship push.
        if ((actionId == null) || (actionValue == null)) {
            handlePushMessage(message);
            trackUrbanAirshipPush(message);
            return;
        }
        switch (actionId) {
            case "^u":
                // "^u" opens the value in a custom tab only if it matches the web URL pattern.
                // "^d" forwards the message. Other ids are ignored.
                if (Patterns.WEB_URL.matcher(actionValue).matches()) {
                    CustomTabsHelper.openCustomTab(this, CustomTabsHelper.createCustomTabsIntent(this), actionValue);
                }
                break;
            case "^d":
                handlePushMessage(message);
                break;
        }
    }

    protected void loadUrl(String url) {
        // The link handler always sees the requested URL, but the fragment may load a pending one
        // instead. For example, with pendingUrl "a", navigateTo("b") hands "b" to the handler and
        // loads "a". The next call then loads its own URL.
        linkHandler.handleLink(Uri.parse(url), jurisdiction);
        if (pendingUrl != null) {
            url = pendingUrl;
            pendingUrl = null;
        }
        // The session is reset before every initial load.
        getSession().resetSession();
        wrapperFragment.loadInitialUrl(url);
    }

    @Override
    public void navigateTo(String url) {
        loadUrl(url);
    }

    protected void startSessionIfReady() {
        // When offline, the check is left to onConnectionRestored.
        if (!ConnectivityChecker.isConnected()) {
            return;
        }
        startSessionCheck();
    }

    public void showOverlay(String title, String url, Map<String, String> headers) {
        // Each call creates a new overlay fragment on top of the content. It is committed
        // synchronously before the URL and headers are passed to it.
        overlayFragment = GameWrapperFragment.WrapperCompanion.createInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_content, overlayFragment, GameWrapperFragment.WrapperCompanion.getLogTag())
                .commitNow();
        overlayFragment.loadUrl(url, headers);
    }

    @Override
    public void onJurisdictionResolved(JurisdictionResponse response) {
        jurisdiction = response.getJurisdiction();
        // Session fields are stored before the resolver runs, so it sees the updated session.
        getSession().setProductionUri(response.getProductionUri().toString());
        getSession().setCountryCode(response.getUserContext().getCountryCode());
        getSession().setJurisdiction(response.getUserContext().getJurisdiction());
        jurisdictionResolverProvider.get().resolve(this, response);
    }

    @Override
    public void onRequireLogin() {
        evdeDexControllerProvider.get().startSsoLogin(wrapperFragment);
    }

    @Override
    public void onConfigLoaded() {
        // Links the Airship named user to the stored user id when one exists.
        if (AppSettings.getUserId() != null) {
            UAirship.shared().getNamedUser().setId(String.valueOf(AppSettings.getUserId()));
        }

        // The configured locale is applied both to this activity and to the Airship application
        // context.
        Locale locale = JurisdictionUtils.toLocale(AppSettings.getDefaultLocale());
        JurisdictionUtils.updateLocale(this, locale);
        JurisdictionUtils.updateLocale(UAirship.getApplicationContext(), locale);

        if (AppSettings.isPushEnabled()) {
            getSession().setDeviceToken(AppSettings.getDeviceToken());
        }

        boolean analyticsOptIn = AppSettings.isAnalyticsOptIn();
        // With stored consent or an opt-in, the status follows the opt-in flag, and opt-out is
        // cleared only for "enabled". For example, stored consent with no opt-in gives "disabled"
        // and turns analytics off without touching opt-out. With neither, analytics is opted out
        // and disabled.
        if (getSession().hasStoredConsent() || analyticsOptIn) {
            String consentState = analyticsOptIn ? "enabled" : "disabled";
            getSession().setConsentStatus(consentState);
            if (consentState.equals("enabled")) {
                analytics.setOptOut(false);
            }
            analytics.setEnabled(analyticsOptIn);
        } else {
            analytics.setOptOut(true);
            analytics.setEnabled(false);
        }

        // A valid environment is required for SSO sign-in, push registration and later deep link
        // opening.
        sessionValid = getSession().validateEnvironment(AppSettings.getEnvironment());
        if (sessionValid && getSession().isSsoRequired()) {
            evdeDexControllerProvider.get().startSignIn(wrapperFragment, false);
        }

        if (AppSettings.isPushEnabled() && sessionValid) {
            navigator.ensureRegistered();
        }

        // Records a pending deep link for onWebReady and starts the controller with the session's
        // deep link.
        if (evdeDexControllerProvider.get().isPushMessage(getIntent())) {
            deepLinkPending = true;
            evdeDexControllerProvider.get().start(wrapperFragment, getSession().getDeepLink());
        }
    }

    @Override
    public void showSnackbarMessage(int message) {
        View container = findViewById(android.R.id.content);
        // 7 seconds becomes a custom Snackbar duration of 7000 ms. The text may wrap to three
        // lines.
        int duration = (int) TimeUnit.SECONDS.toMillis(7);
        Snackbar snackbar = Snackbar.make(container, message, duration);

        TextView view = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        view.setMaxLines(3);

        snackbar.show();
    }

    @Override
    public void refreshConfiguration() {
        // Re-runs onConfigurationChanged, which reapplies the session locale.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void setWebViewActive(boolean active) {
        updateBackgroundTheme(active);
    }

    @Override
    public void onReloadUrl() {
        navigator.reloadUrl(wrapperFragment.getCurrentUrl());
    }

    @Override
    public void updateAnalyticsConsent() {
        // Opt-out is only ever cleared here, never set; the enabled state follows the session.
        if (getSession().isAnalyticsEnabled()) {
            analytics.setOptOut(false);
        }
        analytics.setEnabled(getSession().isAnalyticsEnabled());
    }

    @Override
    public void onConnectionRestored() {
        // super dismisses the offline snackbar if it is visible.
        super.onConnectionRestored();

        // Only perform session check once and if the check should be performed
        if (loginCheckStarted) {
            return;
        }
        startSessionCheck();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // pendingStart is not cleared here; showWrapperFragment returns early once the wrapper is
        // visible.
        if (pendingStart) {
            showWrapperFragment();
        }
    }

    @Override
    public void onTerritoryBlocked() {
        String territory = getSession().getTerritoryCode();
        // The territory code is lowercased and formatted into the tag resource. The same tag is
        // logged when the dialog opens and again on retry.
        String territoryTag =  String.format(
                getString(R.string.ga_territory_block_cd3),
                LocaleStringsKt.toLowerCaseEnglish(territory)
        );
        analytics.trackEvent(
                "opened",
                getString(R.string.ga_territory_block_label),
                territoryTag
        );
        new DialogBuilder(this).create()
                .title(R.string.play_store_localization_dialog_title)
                .content(R.string.play_store_localization_dialog_details,
                        getString(R.string.application_name))
                .positiveText(R.string.action_try_again)
                .cancelable(false)
                .onPositive((dialog, which) -> onTerritoryRetry(territoryTag, dialog, which))
                .show();
    }

    @Override
    public void openOverlay(String title, String url, Map<String, String> headers) {
        if (canShowFragments()) {
            showOverlay(title, url, headers);
        }
    }

    @Override
    public void interceptRequest(WebResourceRequest request) {
        interceptorProvider.get().intercept(this, request);
    }

    @Override
    public void onLoginComplete() {
        if (canShowFragments()) {
            showWrapperFragment();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 cancelled restarts login, and code 20 cancelled recreates the activity.
        // onBackPressed writes the same 20 to EvdeDexController.requestCode when leaving the
        // messenger URL.
        if (requestCode == 10) {
            if (resultCode == RESULT_CANCELED) {
                startLogin();
            }
        } else if (requestCode == 20) {
            if (resultCode == RESULT_CANCELED) {
                recreate();
            }
        }
    }

    @Override public void onBackPressed() {
        try {
            // Back is handled in order: the fragment back stack, then a visible overlay, then
            // WebView history, then the default action.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
                return;
            }
            if (overlayFragment != null && overlayFragment.isVisible()) {
                // Removing the overlay also hides its button; the WebView branch sets a GONE
                // button back to INVISIBLE.
                getSupportFragmentManager().beginTransaction().remove(overlayFragment).commit();
                overlayFragment.setButtonVisibility(View.GONE);
                return;
            }
            WebView webView = wrapperFragment.getWebView();
            if (wrapperFragment.isWebViewReady() && webView.canGoBack()) {
                if (overlayFragment != null && overlayFragment.getButtonVisibility() == View.GONE) {
                    overlayFragment.setButtonVisibility(View.INVISIBLE);
                }
                if (webView.getUrl().equals(EvdeDexController.messengerUrl)) {
                    EvdeDexController.requestCode = 20;
                }
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (IllegalStateException e) {
            supportFinishAfterTransition();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The incoming configuration is replaced by one carrying the session locale, so system
        // changes do not switch the app language.
        Locale locale = JurisdictionUtils.toLocale(getSession().getLocaleCode());
        Configuration updated = JurisdictionUtils.updateLocale(this, locale);
        JurisdictionUtils.updateLocale(UAirship.getApplicationContext(), locale);
        super.onConfigurationChanged(updated);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the saved wrapper URL becomes pendingUrl and the launch intent is not
        // handed to the push handler again. Only a fresh start passes it.
        if (savedInstanceState != null) {
            pendingUrl = savedInstanceState.getString("KEY_CURRENT_WRAPPER_URL");
        } else {
            pushHandler.handleIntent(getIntent(), this);
        }
        // Binds the snackbar and rate card through BaseActivity.setContentView.
        setContentView(R.layout.activity_main);
    }

    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back clears the WebView history once the WebView is ready.
        if (wrapperFragment.isWebViewReady() && keyCode == KeyEvent.KEYCODE_BACK) {
            wrapperFragment.getWebView().clearHistory();
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls in onResume, onWebReady and onConfigLoaded see
        // this intent.
        setIntent(intent);

        if (!linkHandler.getPendingLinks().isEmpty()) {
            if (evdeDexControllerProvider.get().isPushMessage(intent)) {
                evdeDexControllerProvider.get().start(wrapperFragment, getSession().getDeepLink());
            }
        }

        pushHandler.handleIntent(intent, this);

        if (IntentUtil.isWebUrlIntent(intent)) {
            // A web URL intent unblocks navigation, loads at once and is recorded as the
            // fragment's pending URL. Clearing the data keeps onResume from copying it into
            // pendingUrl again.
            wrapperFragment.setNavigationBlocked(false);
            String url = intent.getData().toString();
            wrapperFragment.loadInitialUrl(url);
            wrapperFragment.setPendingUrl(url);
            intent.setData(null);
        } else {
            // Otherwise a deep link with data is forwarded, but only once the fragment and its
            // bridge exist.
            if (   wrapperFragment != null
                && wrapperFragment.getJsBridge() != null
                && intent.getData() != null
                && IntentUtil.isDeepLinkIntent(intent)) {
                wrapperFragment.getJsBridge().handleDeepLink(intent.getData());
            }
        }
    }

    @Override protected void onDestroy() {
        // Detaches before super.onDestroy, matching the attach in onWebReady.
        pushHandler.detach(this);
        super.onDestroy();
    }

    @Override protected void onPause() {
        if (wrapperFragment.getCurrentUrl() != null) {
            String authUrlRegex = "^https://(identitysso|register|myaccount)\\.(alpha|beta)\\.example.*$";
            // Authentication pages are those whose host starts with identitysso, register or
            // myaccount, followed by alpha or beta. On such pages FLAG_SECURE hides the window
            // content from screenshots and the recent-apps preview while the activity is paused.
            if (wrapperFragment.getCurrentUrl().matches(authUrlRegex)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

        super.onPause();
    }

    @Override protected void onResume() {
        // Clear FLAG_SECURE
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // The callback is set before super.onResume, which may show the snackbar through
        // onConnectionLost.
        mSnackbar.setConnectivityChangeCallback(this);

        super.onResume();
        if (getSession().shouldSendPushChannel()) {
            sendPushChannelId();
        }

        // Covers resumes where connectivity was already available, so onConnectionRestored never
        // fired.
        if (!loginCheckStarted && ConnectivityChecker.isConnected()) {
            startSessionCheck();
        }

        if (IntentUtil.isWebUrlIntent(getIntent())) {
            // The URL is consumed once: kept for the next loadUrl, while the intent's data is
            // cleared.
            pendingUrl = getIntent().getData().toString();
            getIntent().setData(null);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back into pendingUrl after recreation.
        outState.putString("KEY_CURRENT_WRAPPER_URL",
                wrapperFragment.getCurrentUrl());
    }

    @Override
    public void showRequestDialog(int requestCode, int initialLayoutState, String webViewUrl) {
        if (isActivityResumed() && !isStateSaved() && !isFinishing()) {
            Bundle args = new Bundle();
            args.putInt("KEY_REQUEST_CODE", requestCode);
            args.putInt("KEY_INITIAL_LAYOUT_STATE", initialLayoutState);
            args.putString("KEY_CURRENT_WEBVIEW_URL", webViewUrl);
            // Receives the request code, layout state and WebView URL in a bundle along with the
            // session; shown only while fragments can be shown.
            RequestDialog requestDialog = new RequestDialog(Build.VERSION.SDK_INT,
                    args, getSupportFragmentManager(), getApplicationContext(), getSession());
            requestDialog.showDialog();
        }
    }

    @Override
    public void startLogin() {
        startLoginFlow();
    }

    @Override public void goBack() {
        onBackPressed();
    }

    @Override public void recreate() {
        Fragment oldWrapperFragment = getSupportFragmentManager()
                .findFragmentByTag("TAG_WRAPPER_FRAGMENT");
        Fragment oldUpdateFragment = getSupportFragmentManager()
                .findFragmentByTag("TAG_UPDATE_FRAGMENT");

        // Each old fragment is removed only while transactions are allowed, so the recreated
        // activity does not restore it next to the new wrapper fragment that onCreate adds.
        if (oldWrapperFragment != null && canShowFragments()) {
            getSupportFragmentManager().beginTransaction()
                 .remove(oldWrapperFragment)
                 .commitNow();
        }

        if (oldUpdateFragment != null && canShowFragments()) {
            getSupportFragmentManager().beginTransaction()
                    .remove(oldUpdateFragment)
                    .commitNow();
        }

        super.recreate();
    }

    @Override
    public void setNavigatorEnabled(boolean enabled) {
        navigator.setEnabled(enabled);
    }

    @Override public void onJsCallback(int requestCode, int resultCode, List<?> data) {
        final JsBridge jsBridge = wrapperFragment.getJsBridge();

        // Result 0 is ignored. Result 3 loads the first data element as a URL and skips the
        // dispatch below. Every other result dispatches by request code.
        if (resultCode == 0) {
            return;
        }
        if (resultCode == 3) {
            wrapperFragment.loadUrl((String) data.iterator().next());
            return;
        }

        switch (requestCode) {
            case 1:
            case 4:
                // Request codes 1 and 4 return the data to the page, and also hand it to the
                // controller while authentication is in progress.
                jsBridge.respond(data);

                if (EvdeDexController.isAuthenticating) {
                    evdeDexControllerProvider.get().handleAction(data);
                }
                break;
            case 2:
                // Codes 2 and 3 need a non-empty list whose first element is a Boolean.
                jsBridge.setLoginState((Boolean) data.iterator().next());
                break;
            case 3:
                jsBridge.setFlag("isNativeLoginActive", (Boolean) data.iterator().next());
                break;
            default:
                ErrorLogger.logError(new Throwable("Request code not supported: " + requestCode));
                break;
        }

        // Result 2 reloads after the dispatch. For example, request 2, result 2 and [true] set the
        // login state to true and then reload.
        if (resultCode == 2) {
            wrapperFragment.reload();
        }
    }

    @Override public void onWebReady() {
        if (IntentUtil.isDeepLinkIntent(getIntent())) {
            wrapperFragment.getJsBridge().handleDeepLink(getIntent().getData());
        }

        // Blocking navigation also stops later startSessionCheck calls from starting login.
        wrapperFragment.setNavigationBlocked(true);
        EvdeDexController.isAuthenticating = false;

        sendPushChannelId();

        if (wrapperFragment.isWebViewReady()) {
            webViewConfiguratorProvider.get().configure(wrapperFragment.getWebView());
        }

        final boolean isSsoFlow = EvdeDexController.ssoLoginInProgress;
        // The SSO flag is read and then reset, so it applies to this ready event only.
        EvdeDexController.ssoLoginInProgress = false;

        // When the activity cannot show fragments right now, pendingStart makes onResumeFragments
        // show the wrapper later.
        pendingStart = true;
        if (canShowFragments()) {
            pendingStart = false;
            showWrapperFragment();
        }

        // The deep link opens only after the wrapper has been handled, and the session's
        // deep-link-ready flag is then cleared.
        if (navigator.shouldOpenDeepLink(sessionValid, deepLinkPending)) {
            navigator.openDeepLink();
            getSession().setDeepLinkReady(false);
        }

        // The assets URL is built from the resolved jurisdiction.
        String assetsUrl = String.format("https://assets.%s.example/games-native/", jurisdiction);
        new UrlHandler(this, assetsUrl).load();

        pushHandler.attach(this);
        // Cleared last, so the navigator check above still sees the value set in onConfigLoaded.
        deepLinkPending = false;
    }

    @Override public void onSessionToken(String token) {
        EvdeDexController controller = evdeDexControllerProvider.get();
        // A null or empty token reports SDK_ERROR to the page instead of starting the controller.
        if (token == null || token.isEmpty()) {
            wrapperFragment.getJsBridge().postStatus("SDK_ERROR");
        } else {
            // Start the messaging hand-over
            getSession().setSessionToken(token);
            controller.start(wrapperFragment, token);
        }
    }

    @Override
    public void onNotificationOpened(Bundle extras, String action) {
        String url = pushHandler.extractUrl(extras);
        // With no URL, or when offline, the open is only tracked. extractUrl must not return null
        // here.
        if (url.isEmpty()) {
            trackPushOpen(extras, action);
            return;
        } else if (!ConnectivityChecker.isConnected()) {
            trackPushOpen(extras, action);
            return;
        }

        // The action is lowercased. "game" launches after 1000 ms on a Handler for the current
        // thread. "external" and "internal" require a valid web URL and open it in a custom tab or
        // the wrapper. Any other action forwards the extras and is tracked as "default".
        switch (LocaleStringsKt.toLowerCaseEnglish(action)) {
            case "game":
                new Handler()
                            .postDelayed(() -> handleLaunch(url), TimeUnit.SECONDS.toMillis(1));
                break;
            case "external":
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    CustomTabsHelper.openCustomTab(this, CustomTabsHelper.createCustomTabsIntent(this), url);
                }
                break;
            case "internal":
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    wrapperFragment.loadUrl(url);
                }
                break;
            case "deeplink":
                handleDeepLinkBundle(extras);
                break;
            default:
                handleDeepLinkBundle(extras);
                action = "default";
                break;
        }
        trackPushOpen(extras, action);
    }
}
