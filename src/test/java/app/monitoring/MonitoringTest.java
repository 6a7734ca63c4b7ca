/*
 * Looks up engagements through Monitoring.getEngagement against the server from
 * StandInServer.start(), with monitoring initialized for a brand and install id before each test.
 * The callback stores either the event or the error type, in two fields that lookUp clears and
 * then polls until one is set or about three seconds pass. The language a lookup sets is read
 * separately from LocaleHelper, which waitForLanguage polls.
 */
package app.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.common.LocaleHelper;
import app.events.EngagementEvent;
import app.model.Identity;
import app.resources2.ApiClientHolder;
import executors.AppExecutors;
import modules.ServerUrls;
import monitoring.MonitoringInternalInitParams;
import monitoring.MonitoringParams;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private EngagementEvent engagement;
    private MonitoringErrorType error;

    private final MonitoringCallback callback = new MonitoringCallback() {
        @Override
        public void onError(MonitoringErrorType errorType, Exception exception) {
            error = errorType;
        }

        @Override
        public void onSuccess(EngagementEvent event) {
            engagement = event;
        }
    };

    @Before
    public void startMonitoring() throws Exception {
        System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        ApiClientHolder.instance.setApplicationContext(context);
        AppExecutors.instance.initializeMonitoring(new MonitoringInternalInitParams(context, "brand-m", "install-m"));
    }

    private void lookUp(Identity identity, JSONArray sections) throws InterruptedException {
        // Both are reset so a result from an earlier lookup can neither end the wait nor pass an
        // assertion.
        engagement = null;
        error = null;
        // The sections array picks the engagement: empty gives the default one, "support" gives
        // 2002, "casino" gives none.
        Monitoring.getEngagement(context, Collections.singletonList(identity), new MonitoringParams(null, sections, new JSONArray()), callback);
        for (int i = 0; i < 300 && engagement == null && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForLanguage(String language) throws InterruptedException {
        // Polls without idling the main looper, for at most 300 × 10 ms, then asserts whatever
        // value it ended on.
        for (int i = 0; i < 300 && !language.equals(LocaleHelper.getInstance().getLocaleString()); i++) {
            Thread.sleep(10);
        }
        assertEquals(language, LocaleHelper.getInstance().getLocaleString());
    }

    @Test
    public void aKnownCustomerAndTheAnonymousConsumerGetTheirEngagementOfTheSectionInItsLanguage() throws Exception {
        lookUp(new Identity("C1", "https://idp.example/"), new JSONArray());
        assertEquals("authenticated", engagement.getEngagements().get(0).getContextId());
        // A successful lookup also leaves a connector id in the session state.
        assertNotNull(AppExecutors.instance.getSessionState().getConnectorId());
        String visitor = engagement.getVisitorId();
        waitForLanguage("en-US");

        lookUp(new Identity(), new JSONArray().put("support"));
        assertEquals("anonymous", engagement.getEngagements().get(0).getContextId());
        assertEquals("2002", engagement.getEngagements().get(0).getEngagementId());
        // The anonymous lookup gets the known customer's visitor id, so the visitor is kept across
        // lookups in one monitoring session.
        assertEquals(visitor, engagement.getVisitorId());
        waitForLanguage("de-DE");
    }

    @Test
    public void noEngagementForTheSectionOrNoDomainLookupIsAnError() throws Exception {
        lookUp(new Identity(), new JSONArray().put("casino"));
        assertEquals(MonitoringErrorType.PARAMETER_MISSING, error);

        // Monitoring is initialized again for another brand and install, then pointed at port 1 of
        // the loopback address, where nothing answers, so the domain lookup fails.
        AppExecutors.instance.initializeMonitoring(new MonitoringInternalInitParams(context, "brand-n", "install-n"));
        System.setProperty(ServerUrls.SETTING, "http://127.0.0.1:1");
        try {
            lookUp(new Identity(), new JSONArray());
        } finally {
            // Restored in finally because the system property is global; otherwise later tests
            // would run against the dead address.
            System.setProperty(ServerUrls.SETTING, StandInServer.start().url());
        }
        if (error != MonitoringErrorType.REQUEST_ERROR) {
            fail("Expected a request error, got " + error);
        }
    }
}
