package sdkapi;

import android.os.Bundle;
import android.text.TextUtils;

import app.callback.ResultListener;

/**
 * What the messaging SDK is initialized with: the brand and app, optional monitoring, and the
 * listener told how the initialization went.
 */
public final class InitLivePersonProperties {
    private final String brand;
    private final String appId;
    private final MonitoringSettings monitoringSettings;
    private ResultListener resultListener;

    public InitLivePersonProperties(String brand, String appId, MonitoringSettings monitoringSettings) {
        this(brand, appId, monitoringSettings, null);
    }

    public InitLivePersonProperties(String brand, String appId, MonitoringSettings monitoringSettings,
                                    ResultListener resultListener) {
        this.brand = brand;
        this.appId = appId;
        this.monitoringSettings = monitoringSettings;
        this.resultListener = resultListener;
    }

    /**
     * Valid with a brand and an app id, and, when monitoring is on, an install id.
     */
    public static boolean isValid(InitLivePersonProperties properties) {
        return properties != null && !TextUtils.isEmpty(properties.brand) && !TextUtils.isEmpty(properties.appId)
                && (!properties.isMonitoringEnabled() || !TextUtils.isEmpty(properties.monitoringSettings.getAppInstallId()));
    }

    public String getBrand() {
        return brand;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isMonitoringEnabled() {
        return monitoringSettings != null;
    }

    public MonitoringSettings getMonitoringSettings() {
        return monitoringSettings;
    }

    public ResultListener getResultListener() {
        return resultListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Extra settings of the host app; none are set.
     */
    public Bundle getSettings() {
        return null;
    }
}
