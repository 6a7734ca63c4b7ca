package com.dalribex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.dalribex.wrapper.WebViewFragment;
import com.dalribex.wrapper.js.MarketingApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private static void configure(boolean analyticsOptIn) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putLong("user_id", 42L).putBoolean("analytics_opt_in", analyticsOptIn).commit();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static boolean logged(List<String> messages, String event, String... fields) {
        return messages.stream().anyMatch(message -> message.startsWith(event + " ")
                && List.of(fields).stream().allMatch(message::contains));
    }

    private static MainActivity launchAndSendPageEvent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewFragment wrapper = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_WRAPPER_FRAGMENT");
        ((MarketingApi) shadowOf(wrapper.getWebView()).getJavascriptInterface("BFMarketing"))
                .trackEvent("clicked", "banner", "home");
        return activity;
    }

    @Test
    public void launchScreenAndPageEventsReachTheTrackersWhenTheConfigOptsIn() {
        configure(true);
        MainActivity activity = launchAndSendPageEvent();

        assertTrue(activity.getSession().isAnalyticsEnabled());
        assertFalse(logs("AppsFlyer").contains("anonymize user true"));
        assertEquals(List.of("appInstallFirstLaunch"), logs("Facebook"));
        List<String> firebase = logs("Firebase");
        assertTrue(logged(firebase, "appInstallFirstLaunch"));
        assertTrue(logged(firebase, "openScreen", "screenName=MainActivity", "accountId=42"));
        assertTrue(logged(firebase, "event", "event_action=clicked", "event_label=banner", "cd3=home"));
    }

    @Test
    public void withoutConsentNothingIsTrackedUntilTheConfigOptsIn() {
        configure(false);
        MainActivity activity = launchAndSendPageEvent();

        assertFalse(activity.getSession().isAnalyticsEnabled());
        assertTrue(logs("AppsFlyer").contains("anonymize user true"));
        assertEquals(List.of(), logs("Facebook"));
        assertTrue(logs("Firebase").stream().allMatch(message -> message.startsWith("collection ")));

        ShadowLog.clear();
        configure(true);
        launchAndSendPageEvent();

        assertEquals("anonymize user false", logs("AppsFlyer").get(0));
        assertEquals(List.of("appLaunch"), logs("Facebook"));
        assertTrue(logged(logs("Firebase"), "appLaunch"));
    }
}
