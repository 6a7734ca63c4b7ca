/*
 * Receives the outcome of Monitoring.getEngagement: the engagement event, or an error type with
 * its exception.
 */
package app.monitoring;

import app.events.EngagementEvent;

public interface MonitoringCallback {
    void onError(MonitoringErrorType errorType, Exception exception);

    void onSuccess(EngagementEvent event);
}
