/*
 * Drives LoginService against a MockWebServer that answers each login with the next queued
 * response, and records every callback in one ordered list. loginAndWait starts a login and then
 * polls until the list reaches the expected size, so the calls must run one after another for each
 * request to pair with its response. The session token stored in SessionState is expected to go
 * out as the ssoid cookie.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalribex.evdedex.model.EvdeDexResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import config.JurisdictionResponseWrapper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import session.SessionState;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {
    /**
     * Each callback appends one entry: "success", "unauthenticated", or the error code as given.
     */
    private final List<String> outcomes = new ArrayList<>();

    private final LoginService.LoginCallback callback = new LoginService.LoginCallback() {
        @Override
        public void onSuccess(EvdeDexResponse response) {
            outcomes.add("success");
        }

        @Override
        public void onError(String errorCode) {
            outcomes.add(errorCode);
        }

        @Override
        public void onUnauthenticated(EvdeDexResponse response) {
            outcomes.add("unauthenticated");
        }
    };

    /**
     * A wait that runs out returns without failing; the final list comparison is what catches a
     * missing or extra outcome.
     */
    private void loginAndWait(LoginService service, int expected) throws InterruptedException {
        service.login("https://www.sportsbook.example/", callback);
        // Up to 200 rounds of 10 ms, about two seconds; idling the main looper lets callbacks
        // posted to the main thread run.
        for (int i = 0; i < 200 && outcomes.size() < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sendsTheSessionTokenAsSsoidAndMapsTheServersErrorsToPageStatuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionState session = new SessionState(context, context.getSharedPreferences("session", Context.MODE_PRIVATE));
        session.setSessionToken("web-7");
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(500));
            server.enqueue(new MockResponse().setBody("{\"status\":\"ERROR\",\"errorCode\":\"UNAUTHORIZED_CUSTOMER\"}"));
            server.enqueue(new MockResponse().setBody("{\"status\":\"ERROR\",\"errorCode\":\"SERVER_ERROR\"}"));
            server.enqueue(new MockResponse().setBody("{\"status\":\"ERROR\",\"errorCode\":\"SOMETHING_ELSE\"}"));
            server.enqueue(new MockResponse().setBody("{\"status\":\"UNAUTHENTICATED\",\"redirectUrl\":\"https://login.example/\"}"));
            Retrofit retrofit = new Retrofit.Builder().baseUrl(server.url("/"))
                    .addConverterFactory(MoshiConverterFactory.create()).build();
            LoginService service = new LoginService(retrofit, session, new JurisdictionResponseWrapper());

            loginAndWait(service, 1);
            // takeRequest returns the first request, so the token set on the session above must
            // appear as the ssoid cookie.
            assertTrue(server.takeRequest().getHeader("Cookie").startsWith("ssoid=web-7"));
            loginAndWait(service, 2);
            loginAndWait(service, 3);
            loginAndWait(service, 4);
            // The fourth response's unknown code is expected to add nothing, so that wait times
            // out and the count stays at 4; this fifth login then reads the UNAUTHENTICATED body.
            loginAndWait(service, 4);
            // An HTTP 500 and SERVER_ERROR both become CCC_ERROR, and UNAUTHORIZED_CUSTOMER
            // becomes UNAUTHORIZED.
            assertEquals(List.of("CCC_ERROR", "UNAUTHORIZED", "CCC_ERROR", "unauthenticated"), outcomes);
        }
    }
}
