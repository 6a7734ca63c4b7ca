package app.monitoring;

import android.content.Context;

import java.util.List;

import app.engagement.GetEngagementRequest;
import app.model.Identity;
import app.resources2.ResponseCallback;
import app.session.SessionState;
import executors.AppExecutors;
import monitoring.MonitoringParams;

/**
 * The monitoring calls of the messaging SDK.
 */
public final class Monitoring {
    /**
     * Asks monitoring which engagement to offer the given identities: once the account's domains
     * are known, GetEngagementRequest posts the identities and the params. Without monitoring set
     * up, or when the domains cannot be looked up, the callback gets the error on the main thread.
     */
    public static void getEngagement(final Context context, final List<Identity> identities, final MonitoringParams params,
                                     final MonitoringCallback callback) {
        SessionState session = AppExecutors.instance.getSessionState();
        if (session == null) {
            AppExecutors.instance.post(() -> callback.onError(MonitoringErrorType.PARAMETER_MISSING,
                    new IllegalStateException("Monitoring is not initialized")));
            return;
        }
        session.loadDomains(new ResponseCallback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                new GetEngagementRequest(context, identities, params, callback).execute();
            }

            @Override
            public void onError(Exception error) {
                AppExecutors.instance.post(() -> callback.onError(MonitoringErrorType.REQUEST_ERROR, error));
            }
        });
    }
}
