/*
 * Exercises analytics consent across full app launches. Each test writes a user id and an opt-in
 * flag into the app_settings preferences, then starts MainActivity through AppDriver until the
 * site has loaded. The page then calls trackEvent through the injected marketing bridge, and the
 * test reads what each tracker wrote to the Robolectric log under its own tag. The log builds up
 * across launches within a test, so ShadowLog.clear() separates the first start from the second.
 */
package com.dalribex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.dalribex.wrapper.AppDriver;
import com.dalribex.wrapper.WebViewFragment;
import com.dalribex.wrapper.js.MarketingApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The analytics facade as MainActivity and the page drive it; what reaches AppsFlyer, Facebook
 * and Firebase is read from their stand-ins' log.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Uses commit rather than apply so the values are on disk before the next launch reads them;
     * user id 42 is what the screen event later reports as accountId.
     */
    private static void configure(boolean analyticsOptIn) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putLong("user_id", 42L).putBoolean("analytics_opt_in", analyticsOptIn).commit();
    }

    private static List<String> logs(String tag) {
        // Only message text is kept, in log order, so list equality checks both which events a
        // tracker got and how many.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static boolean logged(List<String> messages, String event, String... fields) {
        // The event name must be followed by a space, so "event" will not match a message starting
        // "events". Each field is a plain substring anywhere in the message: logged(m, "event",
        // "cd3=home") needs a message starting "event " that also contains "cd3=home".
        return messages.stream().anyMatch(message -> message.startsWith(event + " ")
                && List.of(fields).stream().allMatch(message::contains));
    }

    /** Starts the app, which reads the config and loads the site; the page then sends an event. */
    private static MainActivity launchAndSendPageEvent() throws Exception {
        MainActivity activity = AppDriver.startOnSite().activity();
        // The wrapper fragment is found by the tag it is registered under, and its web view's
        // JavaScript interface is called directly, as page script would call it.
        WebViewFragment wrapper = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_WRAPPER_FRAGMENT");
        ((MarketingApi) shadowOf(wrapper.getWebView()).getJavascriptInterface("BFMarketing"))
                .trackEvent("clicked", "banner", "home");
        return activity;
    }

    @Test
    public void launchScreenAndPageEventsReachTheTrackersWhenTheConfigOptsIn() throws Exception {
        configure(true);
        launchAndSendPageEvent();
        // The first launch is reported once the config's consent is stored.
        assertEquals(List.of("appInstallFirstLaunch"), logs("Facebook"));
        assertTrue(logged(logs("Firebase"), "appInstallFirstLaunch"));
        // The session now holds the config's consent, which the next start follows from the launch on.
        ShadowLog.clear();
        MainActivity activity = launchAndSendPageEvent();

        assertTrue(activity.getSession().isAnalyticsEnabled());
        // On the opted-in second start, no anonymize-on message may appear, though the first
        // test's counterpart without consent does log one.
        assertFalse(logs("AppsFlyer").contains("anonymize user true"));
        assertEquals(List.of("appLaunch"), logs("Facebook"));
        List<String> firebase = logs("Firebase");
        assertTrue(logged(firebase, "appLaunch"));
        assertTrue(logged(firebase, "openScreen", "screenName=MainActivity", "accountId=42"));
        assertTrue(logged(firebase, "event", "event_action=clicked", "event_label=banner", "cd3=home"));
    }

    @Test
    public void withoutConsentNothingIsTrackedUntilTheConfigOptsIn() throws Exception {
        configure(false);
        MainActivity activity = launchAndSendPageEvent();

        assertFalse(activity.getSession().isAnalyticsEnabled());
        assertTrue(logs("AppsFlyer").contains("anonymize user true"));
        assertEquals(List.of(), logs("Facebook"));
        // Every message under this tag must start with "collection ", so a launch, screen or page
        // event logged there fails the test; an empty list also passes, since allMatch on nothing
        // is true.
        assertTrue(logs("Firebase").stream().allMatch(message -> message.startsWith("collection ")));

        ShadowLog.clear();
        configure(true);
        launchAndSendPageEvent();

        List<String> appsFlyer = logs("AppsFlyer");
        // Only the latest message is checked: it is the anonymize setting left in force after this
        // start, whatever was logged earlier in the same run.
        assertEquals("anonymize user false", appsFlyer.get(appsFlyer.size() - 1));
        assertTrue(logged(logs("Firebase"), "event", "event_action=clicked"));
    }
}
