/*
 * Monitoring.getEngagement reports PARAMETER_MISSING without a session, and REQUEST_ERROR when the
 * domain lookup fails.
 */
package app.monitoring;

public enum MonitoringErrorType {
    REQUEST_ERROR,
    PARAMETER_MISSING
}
