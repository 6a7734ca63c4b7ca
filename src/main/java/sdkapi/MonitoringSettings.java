package sdkapi;

/**
 * What monitoring needs from the host app: its install id.
 */
public final class MonitoringSettings {
    private final String appInstallId;

    public MonitoringSettings(String appInstallId) {
        this.appInstallId = appInstallId;
    }

    public String getAppInstallId() {
        return appInstallId;
    }
}
