/*
 * Publishes a config document through AppDriver before each start, then checks how the start
 * applies it. A flavour's minVersionCode for this applicationId decides between loading the site
 * and adding the force update fragment. The optional fields set analytics, the named user and the
 * default locale. The country in WrapperEndpoints.COUNTRY decides whether the jurisdiction is
 * allowed. restoreServer clears that country and publishes an empty flavour list after each test,
 * so the next test starts from those defaults.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalribex.refactor.update.ForceUpdateFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.R;
import standin.WrapperEndpoints;

/** The start: config check, force update, login flow and jurisdiction, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Flavour entries apply only to a matching applicationId, as the test with other.app and
     * minVersionCode 99 shows.
     */
    private static final String APP_ID = "com.example.sportsbook.u.inhouse";

    @After
    public void restoreServer() throws Exception {
        System.clearProperty(WrapperEndpoints.COUNTRY);
        AppDriver.publishConfig("{\"flavors\":[]}");
    }

    @Test
    public void configPassesItsSettingsApplyAndTheJurisdictionSiteLoads() throws Exception {
        AppDriver.publishConfig("{\"flavors\":[{\"applicationId\":\"" + APP_ID + "\",\"minVersionCode\":1}],"
                + "\"userId\":42,\"analyticsOptIn\":true,\"defaultLocale\":\"sv\"}");
        AppDriver app = AppDriver.start();
        // defaultLocale sv replaces the en that is otherwise appended, giving ?locale=sv on the
        // site root.
        AppDriver.waitFor(() -> "https://www.uk.example/?locale=sv".equals(app.webView().getLastLoadedUrl()));

        assertTrue(app.activity().getSession().isAnalyticsEnabled());
        // The config's userId of 42 is expected to appear in the log as the named user.
        assertTrue(ShadowLog.getLogsForTag("Airship").stream().anyMatch(item -> item.msg.equals("named user 42")));
        assertEquals("sv", app.activity().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("https://www.uk.example/", app.activity().getSession().getProductionUri());
        assertEquals("GB", app.activity().getSession().getCountryCode());
        // The first extra header sent with the load is expected to be the device ID.
        assertEquals("X-Device-Id", app.webView().getLastAdditionalHttpHeaders().keySet().iterator().next());
        // With minVersionCode 1 this build is new enough, so no update fragment is added.
        assertNull(app.activity().getSupportFragmentManager().findFragmentByTag("TAG_UPDATE_FRAGMENT"));
    }

    @Test
    public void anOlderBuildIsStoppedByTheForceUpdate() throws Exception {
        // minVersionCode 2 stops the start where 1 did not, so the update screen shows and no URL
        // is ever loaded.
        AppDriver.publishConfig("{\"flavors\":[{\"applicationId\":\"" + APP_ID + "\",\"minVersionCode\":2}]}");
        AppDriver app = AppDriver.start();

        AppDriver.waitFor(() -> app.activity().getSupportFragmentManager()
                .findFragmentByTag("TAG_UPDATE_FRAGMENT") instanceof ForceUpdateFragment);
        assertTrue(app.activity().findViewById(R.id.force_update_button).isShown());
        assertNull(app.webView().getLastLoadedUrl());
    }

    @Test
    public void onlyThisAppsFlavorAndAReadableConfigCount() throws Exception {
        // A flavour for another app and a flavors field that is not an array must both leave the
        // start free to reach the site.
        AppDriver.publishConfig("{\"flavors\":[{\"applicationId\":\"other.app\",\"minVersionCode\":99}]}");
        AppDriver.startOnSite();

        AppDriver.publishConfig("{\"flavors\":\"none\"}");
        AppDriver.startOnSite();
    }

    @Test
    public void aBlockedTerritoryShowsTheDialogWhoseTryAgainStartsLoginAgain() throws Exception {
        // With country US the start shows the localization dialog and loads nothing.
        System.setProperty(WrapperEndpoints.COUNTRY, "US");
        AppDriver app = AppDriver.start();

        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity().getString(R.string.play_store_localization_dialog_title),
                ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
        assertNull(app.webView().getLastLoadedUrl());

        // The country is switched before try again is tapped, so the repeated login passes and
        // loads SITE.
        System.setProperty(WrapperEndpoints.COUNTRY, "GB");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.waitFor(() -> AppDriver.SITE.equals(app.webView().getLastLoadedUrl()));
    }
}
