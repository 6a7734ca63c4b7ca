package app.monitoring;

import android.content.Context;

import java.util.List;

import app.model.Identity;
import monitoring.MonitoringParams;

/**
 * The monitoring calls of the messaging SDK.
 */
public final class Monitoring {
    /**
     * Asks monitoring which engagement to offer the given identities. The engagement lookup is not
     * part of this build yet, so the callback gets a request error.
     */
    public static void getEngagement(Context context, List<Identity> identities, MonitoringParams params,
                                     MonitoringCallback callback) {
        callback.onError(MonitoringErrorType.REQUEST_ERROR,
                new UnsupportedOperationException("The engagement lookup is not available"));
    }
}
