/*
 * Runs MainActivity under Robolectric with its wrapper WebViewFragment and opens the PIN and
 * fingerprint login dialogs through the activity, against the server StandInServer.start()
 * returns. Results reach the page as JavaScript evaluated in the WebView, so most tests wait for a
 * fragment to appear or vanish, or for a loginResult in the last evaluated script. waitFor
 * alternates idling the main looper with short real sleeps because network calls finish on other
 * threads. Cookies are checked in CookieManager and the PIN in the app's session store; biometric
 * outcomes are injected through ShadowBiometricPrompt and, on the older path, Reprint.
 */
package com.dalribex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dalribex.login.fingerprintlogin.FingerprintNativeImplLoginDialogFragment;
import com.dalribex.login.fingerprintlogin.FingerprintReprintLoginDialogFragment;
import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.WebViewFragment;
import com.github.ajalt.reprint.core.Reprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.R;
import application.App;
import modules.ServerUrls;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import requests.RequestDialog;
import standin.StandInServer;

/**
 * The login dialogs as the page opens them through the wrapper, against the stand-in identity
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogsTest {
    /**
     * The page URL each dialog gets; cookies are read for it and redirect targets are appended to
     * it as a query.
     */
    private static final String PAGE = "https://www.sportsbook.example/account";
    /**
     * Tags the dialogs are added under; fragment() finds them by tag, and null means the dialog
     * has closed.
     */
    private static final String PIN_TAG = "TAG_LOGIN_DIALOG_FRAGMENT";
    private static final String FINGERPRINT_TAG = "TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT";

    private String server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startApp() throws Exception {
        server = StandInServer.start().url();
        // Set before the activity is built so the app's requests go to this server.
        System.setProperty(ServerUrls.SETTING, server);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The wrapper fragment is found by its tag; the shadow of its WebView records the last
        // evaluated script and the last loaded URL.
        webView = ((WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_WRAPPER_FRAGMENT")).getWebView();
        // The biometric shadow keeps static state, so a prompt left by an earlier test is cleared.
        ShadowBiometricPrompt.reset();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds, each advancing looper time 50 ms and sleeping 10 ms of real time; a
        // final 200 ms idle lets work posted after the condition turned true run before the
        // assertion.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(condition.getAsBoolean());
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private <T extends View> T view(String tag, int id) {
        // requireDialog throws when the fragment has no dialog, so this is only called while the
        // dialog is shown.
        return ((DialogFragment) fragment(tag)).requireDialog().findViewById(id);
    }

    private String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    /** The PIN dialog takes a typed PIN once its submit delay has passed. */
    private void type(String pin) throws InterruptedException {
        ((TextView) view(PIN_TAG, R.id.edit_text_pin_login)).setText(pin);
        // These 200 ms of looper time must cover the submit delay for the next assertion to see
        // the dialog's response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private String lastPageMessage() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void waitForPageMessage(String detail) throws InterruptedException {
        // String.valueOf turns a null, when no script has run yet, into "null", so the check fails
        // instead of throwing.
        waitFor(() -> String.valueOf(lastPageMessage()).contains(detail));
    }

    /** A PIN the device set up earlier. */
    private void setUpPinOnServer(String pin) throws Exception {
        // Posts the PIN with this device's id straight to /api/pin/authenticate, so the dialog can
        // log in with it without a set-up step.
        String deviceId = ((App) activity.getApplication()).getComponent().getSessionStore().getDeviceId();
        new OkHttpClient().newCall(new Request.Builder().url(server + "/api/pin/authenticate")
                .post(RequestBody.create("{\"sessionInfo\":\"" + pin + "\",\"deviceId\":\"" + deviceId + "\"}",
                        MediaType.get("application/json"))).build()).execute().close();
    }

    @Test
    public void pinSetUpConfirmsThePinAndShowsSetUpComplete() throws Exception {
        activity.showLoginDialog(1, 10, PAGE);
        waitFor(() -> fragment(PIN_TAG) != null);

        // Set-up takes the PIN twice: the first entry moves to the confirm text, and a different
        // second one shows the mismatch error and returns to the first step.
        type("1357");
        assertEquals(activity.getString(R.string.login_pin_confirm_code_details), text(PIN_TAG, R.id.text_pin_login_details));
        type("2468");
        assertEquals(activity.getString(R.string.login_pin_input_code_mismatch_details), text(PIN_TAG, R.id.text_pin_login_error_details));
        assertEquals(activity.getString(R.string.login_pin_setup_input_code_details), text(PIN_TAG, R.id.text_pin_login_details));

        // 1357 entered twice matches, so the dialog switches to the activated title and the page
        // gets loginResult true.
        type("1357");
        type("1357");
        waitFor(() -> text(PIN_TAG, R.id.text_dialog_title).equals(activity.getString(R.string.login_pin_activated_title)));
        assertEquals(View.VISIBLE, view(PIN_TAG, R.id.layout_dialog_container).getVisibility());
        assertTrue(lastPageMessage().contains("\"loginResult\",\"data\":[true]"));

        view(PIN_TAG, R.id.button_pin_ok).performClick();
        waitFor(() -> fragment(PIN_TAG) == null);
    }

    @Test
    public void anErrorWhileSettingUpAPinShowsTheSetUpText() throws Exception {
        activity.showLoginDialog(1, 10, PAGE);
        waitFor(() -> fragment(PIN_TAG) != null);
        // With no active network the set-up request fails and shows the no-connection text right
        // after typing.
        shadowOf(activity.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        type("1357");
        assertEquals(activity.getString(R.string.setup_pin_no_connection_error), text(PIN_TAG, R.id.text_pin_login_error_details));
    }

    @Test
    public void pinLoginStoresTheSessionCookieAndHandsTheFlagsToThePage() throws Exception {
        setUpPinOnServer("2580");
        activity.showLoginDialog(1, 20, PAGE);
        waitFor(() -> fragment(PIN_TAG) != null);

        type("2580");
        // A PIN login reports [false,true,true] and closes the dialog; the whole cookie must be
        // ssoid with a 36-character hyphenated hex value.
        waitForPageMessage("\"loginResult\",\"data\":[false,true,true]");
        assertTrue(CookieManager.getInstance().getCookie(PAGE).matches("ssoid=[0-9a-f-]{36}"));
        assertNull(fragment(PIN_TAG));
    }

    @Test
    public void aWrongPinShowsItsMessageAndKeepsTheDialog() throws Exception {
        activity.showLoginDialog(1, 20, PAGE);
        waitFor(() -> fragment(PIN_TAG) != null);

        // No PIN is registered in this test before 9999 is typed; the dialog stays and no cookie
        // is stored for the page.
        type("9999");
        waitFor(() -> text(PIN_TAG, R.id.text_pin_login_error_details)
                .equals(activity.getString(R.string.login_pin_incorrect_error)));
        assertEquals(View.VISIBLE, view(PIN_TAG, R.id.text_pin_login_error_details).getVisibility());
        assertNull(CookieManager.getInstance().getCookie(PAGE));
    }

    @Test
    public void aRedirectFinishesWithItsUrlAndStoresTheCookieThere() throws Exception {
        String target = "https://www.sportsbook.example/welcome";
        setUpPinOnServer("3691");
        // The redirect target rides in the page URL's query; on success the WebView loads it and
        // the cookie is set for the target.
        activity.showLoginDialog(1, 20, PAGE + "?redirect=" + target);
        waitFor(() -> fragment(PIN_TAG) != null);

        type("3691");
        waitFor(() -> target.equals(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie(target).startsWith("ssoid="));
        assertNull(fragment(PIN_TAG));
    }

    @Test
    public void aRelativeRedirectIsFollowedOnTheLoginServer() throws Exception {
        setUpPinOnServer("3692");
        // A redirect with no host is resolved against the server URL rather than PAGE's host.
        activity.showLoginDialog(1, 20, PAGE + "?redirect=/welcome");
        waitFor(() -> fragment(PIN_TAG) != null);

        type("3692");
        waitFor(() -> (server + "/welcome").equals(shadowOf(webView).getLastLoadedUrl()));
        assertNull(fragment(PIN_TAG));
    }

    @Test
    public void usePasswordLeavesThePinWithTrueFalseTrue() throws Exception {
        activity.showLoginDialog(1, 20, PAGE);
        waitFor(() -> fragment(PIN_TAG) != null);

        // Choosing the normal login closes the PIN dialog and reports [true,false,true].
        view(PIN_TAG, R.id.button_normal_login).performClick();
        waitForPageMessage("\"loginResult\",\"data\":[true,false,true]");
        assertNull(fragment(PIN_TAG));
    }

    @Test
    public void sessionCheckRunsWithoutADialogAndReportsItsFlags() throws Exception {
        // Request codes 4 and 3 open no dialog: 4 reports loginResult [true,false,false], 3 sends
        // the isNativeLoginActive flag as false.
        activity.showLoginDialog(4, 0, PAGE);
        waitForPageMessage("\"loginResult\",\"data\":[true,false,false]");
        assertNull(fragment(PIN_TAG));

        activity.showLoginDialog(3, 0, PAGE);
        waitForPageMessage("{\"type\":\"flag\",\"name\":\"isNativeLoginActive\",\"value\":false}");
        assertNull(fragment(PIN_TAG));
    }

    @Test
    public void fingerprintSetUpRegistersARandomPinThatTheNextPromptLogsInWith() throws Exception {
        // The system biometric prompt comes first; the native fingerprint fragment with the
        // activated title appears only after the prompt succeeds.
        activity.showRequestDialog(1, 30, PAGE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> fragment(FINGERPRINT_TAG) instanceof FingerprintNativeImplLoginDialogFragment
                && text(FINGERPRINT_TAG, R.id.text_fingerprint_dialog_title)
                .equals(activity.getString(R.string.login_fingerprint_activated_title)));
        String pin = ((App) activity.getApplication()).getComponent().getSessionStore().getPin();
        // Set-up leaves a six-digit PIN in the session store, which the later prompt logs in with.
        assertTrue(pin.matches("\\d{6}"));
        view(FINGERPRINT_TAG, R.id.button_fingerprint_positive).performClick();
        waitFor(() -> fragment(FINGERPRINT_TAG) == null);

        // With state 40 the same prompt logs in with the stored PIN, reporting [false,true,true]
        // and setting the cookie.
        activity.showRequestDialog(1, 40, PAGE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForPageMessage("\"loginResult\",\"data\":[false,true,true]");
        assertTrue(CookieManager.getInstance().getCookie(PAGE).startsWith("ssoid="));
    }

    @Test
    public void fingerprintSetUpRegistersAnAsciiPinInAnArabicLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Arabic for Egypt formats numbers with Arabic-Indic digits by default, so a PIN formatted
        // with the default locale would fail the [0-9] check.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            activity.showRequestDialog(1, 30, PAGE);
            waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            waitFor(() -> fragment(FINGERPRINT_TAG) != null && text(FINGERPRINT_TAG, R.id.text_fingerprint_dialog_title)
                    .equals(activity.getString(R.string.login_fingerprint_activated_title)));
        } finally {
            // Restored in finally, before the PIN check, so a failed wait cannot leave later tests
            // in this locale.
            Locale.setDefault(locale);
        }
        assertTrue(((App) activity.getApplication()).getComponent().getSessionStore().getPin().matches("[0-9]{6}"));
    }

    @Test
    public void theFingerprintDialogComesBackWhenTheSystemRecreatesTheApp() throws Exception {
        activity.showRequestDialog(1, 30, PAGE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitFor(() -> fragment(FINGERPRINT_TAG) != null);
        Bundle saved = new Bundle();
        // The running activity's state is saved and a new MainActivity is built from it as a
        // system recreation would; activity is reassigned so fragment() and text() read the new
        // one.
        controller.saveInstanceState(saved);

        activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        waitFor(() -> fragment(FINGERPRINT_TAG) instanceof FingerprintNativeImplLoginDialogFragment
                && text(FINGERPRINT_TAG, R.id.text_fingerprint_dialog_title)
                .equals(activity.getString(R.string.login_fingerprint_activated_title)));
    }

    @Test
    public void fingerprintLockOutCancelAndUsePasswordReportTheirFlags() throws Exception {
        activity.showRequestDialog(1, 40, PAGE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Lockout reports [true,false,true], the same as the use-password button; cancelling
        // reports [false,false,true].
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        waitForPageMessage("\"loginResult\",\"data\":[true,false,true]");

        activity.showRequestDialog(1, 40, PAGE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        waitForPageMessage("\"loginResult\",\"data\":[false,false,true]");

        activity.showRequestDialog(1, 40, PAGE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The prompt's negative button is pressed by reading its private mNegativeButtonInfo and
        // that object's listener through reflection, then calling onClick with BUTTON_NEGATIVE.
        Object usePassword = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(usePassword, "listener"))
                .onClick(null, DialogInterface.BUTTON_NEGATIVE);
        waitForPageMessage("\"loginResult\",\"data\":[true,false,true]");
    }

    @Test
    public void belowAndroid9TheReprintDialogSetsUpAndLogsInOnATouch() throws Exception {
        // RequestDialog is built directly from these hand-made arguments with 27 as its first
        // argument; the wait then expects the Reprint fragment, not the native one.
        Bundle args = new Bundle();
        args.putInt("KEY_REQUEST_CODE", 1);
        args.putInt("KEY_INITIAL_LAYOUT_STATE", 30);
        args.putString("KEY_CURRENT_WEBVIEW_URL", PAGE);
        new RequestDialog(27, args, activity.getSupportFragmentManager(), activity,
                ((App) activity.getApplication()).getComponent().getSessionStore()).showDialog();
        waitFor(() -> fragment(FINGERPRINT_TAG) instanceof FingerprintReprintLoginDialogFragment
                && text(FINGERPRINT_TAG, R.id.text_fingerprint_dialog_title)
                .equals(activity.getString(R.string.login_fingerprint_activated_title)));
        view(FINGERPRINT_TAG, R.id.button_fingerprint_positive).performClick();
        waitFor(() -> fragment(FINGERPRINT_TAG) == null);

        // The same Bundle is reused with the layout state changed to 40 for the login.
        args.putInt("KEY_INITIAL_LAYOUT_STATE", 40);
        new RequestDialog(27, args, activity.getSupportFragmentManager(), activity,
                ((App) activity.getApplication()).getComponent().getSessionStore()).showDialog();
        waitFor(() -> fragment(FINGERPRINT_TAG) != null);
        // A failed touch must not log in: after idling, the last page message lacks the success
        // flags, which the successful touch then sends.
        Reprint.touch(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(lastPageMessage()).contains("[false,true,true]"));
        Reprint.touch(true);
        waitForPageMessage("\"loginResult\",\"data\":[false,true,true]");
        assertNotNull(CookieManager.getInstance().getCookie(PAGE));
    }
}
