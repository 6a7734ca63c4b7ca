/*
 * Drives MainActivity through push deliveries and notification opens, then checks three outputs:
 * the script last evaluated in the wrapper's web view, the activity intent started for a URL, and
 * messages logged under each tracker's tag. Most tests start through launchWithReadyPage, which
 * enables push, loads HOME and has the page report ready before clearing the log, so assertions
 * see only what the push caused. Tests that start with a push pending instead check that nothing
 * reaches the page before onWebReady. The main looper is idled before the page is read, because
 * dispatch is posted, and the campaign-open log line is polled for.
 */
package com.dalribex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.dalribex.wrapper.AppDriver;
import com.dalribex.wrapper.WebViewFragment;
import com.dalribex.wrapper.js.NativeApi;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * MainActivity gets pushes as the push SDKs hand them over: Airship's pushes (delivered through its
 * stand-in) and push actions, and the opened campaign notifications. What the page is sent is read from its web view,
 * what reaches Neolane and Firebase from their stand-ins' log.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * The page's start URL in most tests; later assertions compare against it to show that a
     * notification did not move the wrapper away.
     */
    private static final String HOME = "https://www.example.com/home";

    private static void configure(boolean pushEnabled) {
        // Analytics opt-in is always set true here so tracker events get logged; only push_enabled
        // varies between tests.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("push_enabled", pushEnabled).putLong("user_id", 42L)
                .putBoolean("analytics_opt_in", true).commit();
    }

    private static WebView page(MainActivity activity) {
        return ((WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_WRAPPER_FRAGMENT")).getWebView();
    }

    private static String lastScript(MainActivity activity) {
        // Idling first runs any posted dispatch so its script is visible; the shadow returns null
        // when nothing has been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page(activity)).getLastEvaluatedJavascript();
    }

    private static void pageReady(MainActivity activity) {
        ((NativeApi) shadowOf(page(activity)).getJavascriptInterface("BFWrapper")).onWebReady();
        // Runs whatever the ready signal posted to the main thread, so queued pushes and
        // registrations are dispatched before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The jurisdiction's site is loaded, the user goes to its start page, which says it is ready. */
    private static ActivityController<MainActivity> launchWithReadyPage() throws Exception {
        configure(true);
        ActivityController<MainActivity> controller = AppDriver.startOnSite().controller;
        MainActivity activity = controller.get();
        // Loading HOME after the site gives a known URL to compare against later, and the ready
        // signal then comes from this page.
        page(activity).loadUrl(HOME);
        pageReady(activity);
        // Drops the launch and readiness logs, so a test's log reads start with its own push or
        // open.
        ShadowLog.clear();
        return controller;
    }

    private static void installBrowser(MainActivity activity) {
        // A browser activity with a VIEW filter on https makes URL intents resolvable, so opening
        // a link outside the app starts an activity the shadow records.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private static Bundle campaignPush(String url) {
        Bundle extras = new Bundle();
        extras.putString("_dId", "delivery-9");
        extras.putString("_mId", "731");
        // A null URL leaves the key out entirely, as for a notification without a link.
        if (url != null) {
            extras.putString("url", url);
        }
        return extras;
    }

    private static String firebaseNotification() {
        return ShadowLog.getLogsForTag("Firebase").stream().map(item -> item.msg)
                .filter(message -> message.startsWith("notification ")).findFirst().orElse(null);
    }

    /** The campaign open goes out on NeolaneSender's own thread. */
    private static void assertCampaignOpenReported() throws InterruptedException {
        // Polls up to 50 times at 20 ms, about one second, and stops at the first entry. That
        // entry must be the open, with the message id then the delivery id: 731/delivery-9 from
        // campaignPush.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("Neolane").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals("opened 731/delivery-9", ShadowLog.getLogsForTag("Neolane").get(0).msg);
    }

    private static String openedUrl(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a second call sees only what was started
        // after the first; null means no activity was started.
        return started == null ? null : started.getDataString();
    }

    @Test
    public void airshipPushWaitsForTheReadyPageThenGoesToItAndIsTracked() throws Exception {
        configure(true);
        MainActivity activity = AppDriver.startOnSite().activity();
        Bundle push = new Bundle();
        push.putString("TYPE", "N_HK");
        push.putString("alert", "They're off");

        // The push arrives before the page reports ready, so nothing may be evaluated yet;
        // onWebReady then releases it.
        UAirship.shared().deliver(push, null, null);
        assertNull(lastScript(activity));
        pageReady(activity);

        String script = lastScript(activity);
        // The page receives a message-type envelope that carries the push extras as its data.
        assertTrue(script, script.contains("{\"type\":\"message\",\"data\":{"));
        assertTrue(script, script.contains("\"alert\":\"They're off\""));
        String event = firebaseNotification();
        assertNotNull(event);
        // The tracked notification event carries the push type lowercased in cd90 and the sending
        // library's name in cd96.
        assertTrue(event, event.contains("cd5=horse racing") && event.contains("cd90=n_hk")
                && event.contains("cd96=urban airship") && event.contains("cd27=gb"));
    }

    @Test
    public void urlActionOpensACustomTabAndDeepLinkActionGoesToThePage() throws Exception {
        MainActivity activity = launchWithReadyPage().get();
        installBrowser(activity);
        Bundle push = new Bundle();
        push.putString("alert", "Odds boost");

        // ^u opens the URL argument through the installed browser rather than in the wrapper.
        activity.handlePushAction(new PushMessage(push), "^u", "https://www.example.com/promo");
        assertEquals("https://www.example.com/promo", openedUrl(activity));

        // ^d sends the push's extras to the page instead. No activity is started and, unlike an
        // opened notification, no notification event is logged.
        activity.handlePushAction(new PushMessage(push), "^d", "sportsbook://promo");
        assertTrue(lastScript(activity).contains("\"data\":{\"alert\":\"Odds boost\"}"));
        assertNull(openedUrl(activity));
        assertNull(firebaseNotification());
    }

    @Test
    public void openedNotificationNavigatesTheWrapperAndReportsTheCampaignOpen() throws Exception {
        ActivityController<MainActivity> controller = launchWithReadyPage();
        Intent opened = new Intent().putExtras(campaignPush("https://www.example.com/football"))
                .putExtra("action", "Internal");

        // newIntent hands the open to the running activity. The action is capitalised here while
        // other tests pass it in lowercase, yet cd90 is asserted lowercase.
        controller.newIntent(opened);

        assertEquals("https://www.example.com/football", page(controller.get()).getUrl());
        assertCampaignOpenReported();
        String event = firebaseNotification();
        // cd34 carries the opened URL and cd96 names the campaign source.
        assertTrue(event, event.contains("cd90=internal") && event.contains("cd96=adobe")
                && event.contains("cd34=https://www.example.com/football"));
    }

    @Test
    public void notificationThatStartsTheAppOpensItsLinkOnceThePageIsReady() throws Exception {
        configure(true);
        // The push rides on the launch intent. The site still loads first, and the link waits
        // until the page reports ready.
        MainActivity activity = AppDriver.startOnSite(new Intent()
                .putExtras(campaignPush("https://www.example.com/football")).putExtra("action", "internal")).activity();
        assertEquals("https://www.uk.example/?locale=en", page(activity).getUrl());

        pageReady(activity);
        assertEquals("https://www.example.com/football", page(activity).getUrl());
        assertCampaignOpenReported();
    }

    @Test
    public void gameNotificationLaunchesTheGameAfterADelay() throws Exception {
        MainActivity activity = launchWithReadyPage().get();

        activity.onNotificationOpened(campaignPush("https://games.example.com/slots?launch=1"), "game");
        // After 900 ms of simulated main-looper time the game fragment is not there yet, and after
        // 1100 ms in total it is, so the delay falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GameWrapperFragment"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GameWrapperFragment"));
        // The game opens in its own fragment while the wrapper stays on HOME.
        assertEquals(HOME, page(activity).getUrl());
    }

    @Test
    public void externalNotificationOpensACustomTabAndDeepLinkGoesToThePage() throws Exception {
        MainActivity activity = launchWithReadyPage().get();
        installBrowser(activity);

        activity.onNotificationOpened(campaignPush("https://www.example.com/news"), "external");
        assertEquals("https://www.example.com/news", openedUrl(activity));

        // A deeplink open sends the whole push, including _mId, to the page. The slash before live
        // shows as an escaped \/ in the script's JSON, and the wrapper keeps HOME.
        activity.onNotificationOpened(campaignPush("https://www.example.com/live"), "deeplink");
        String script = lastScript(activity);
        assertTrue(script, script.contains("\"_mId\":\"731\"") && script.contains("\\/live"));
        assertEquals(HOME, page(activity).getUrl());
    }

    @Test
    public void withoutUrlOrConnectionTheOpenIsOnlyTracked() throws Exception {
        MainActivity activity = launchWithReadyPage().get();
        Bundle rich = campaignPush(null);
        // With a media attachment and no url, the open counts as a rich push; cd106 takes the
        // attachment's extension lowercased, so PNG becomes png.
        rich.putString("media_attachment_url", "https://cdn.example.com/goal.PNG");

        activity.onNotificationOpened(rich, "internal");
        assertCampaignOpenReported();
        String event = firebaseNotification();
        assertTrue(event, event.contains("cd3=rich push notifications") && event.contains("cd106=png"));

        ShadowLog.clear();
        // With no active network the URL is not loaded, but the campaign open and the notification
        // event are still recorded.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity.onNotificationOpened(campaignPush("https://www.example.com/football"), "internal");
        assertCampaignOpenReported();
        assertNotNull(firebaseNotification());
        assertEquals(HOME, page(activity).getUrl());
    }

    @Test
    public void channelGoesToThePageWhenReadyAndOnResumeWithTheNamedUserSet() throws Exception {
        configure(true);
        MainActivity first = AppDriver.startOnSite().activity();
        // The configured user id 42 becomes the Airship named user during start.
        assertTrue(ShadowLog.getLogsForTag("Airship").stream().anyMatch(item -> item.msg.equals("named user 42")));
        String channel = UAirship.shared().getChannel().getId();
        pageReady(first);
        assertEquals("{\"type\":\"registerChannel\",\"channelId\":\"" + channel
                + "\",\"appKey\":\"YOUR_AIRSHIP_APP_KEY\"}", detail(lastScript(first)));

        // The second start's config step keeps the channel in the session, and each resume sends it.
        ActivityController<MainActivity> second = AppDriver.startOnSite().controller.pause().resume();
        // This registration is the one sent on resume, with no onWebReady call in between. Its
        // sessionChannelId field is absent from the first start's message.
        assertEquals("{\"type\":\"registerChannel\",\"channelId\":\"" + channel + "\",\"sessionChannelId\":\""
                + channel + "\",\"appKey\":\"YOUR_AIRSHIP_APP_KEY\"}", detail(lastScript(second.get())));
    }

    @Test
    public void withPushDisabledNoChannelIsSent() throws Exception {
        configure(false);
        MainActivity activity = AppDriver.startOnSite().activity();
        pageReady(activity);
        // With push_enabled false, onWebReady leads to no evaluated script at all, so no
        // registration reaches the page.
        assertNull(lastScript(activity));
    }

    private static String detail(String script) {
        // Cuts out the JSON between "detail: " (8 characters) and the closing "}));", which the
        // script is expected to end with.
        return script.substring(script.indexOf("detail: ") + 8, script.length() - "}));".length());
    }
}
