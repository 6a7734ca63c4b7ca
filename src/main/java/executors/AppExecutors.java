package executors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import monitoring.MonitoringInternalInitParams;

/**
 * The messaging SDK's shared state: whether monitoring is set up.
 */
public final class AppExecutors {
    public static final AppExecutors instance = new AppExecutors();

    private MonitoringInternalInitParams monitoringParams;

    public boolean isMonitoringInitialized() {
        return monitoringParams != null;
    }

    /**
     * Monitoring starts for an account and an app install; false when either is missing.
     */
    public boolean initializeMonitoring(MonitoringInternalInitParams params) {
        if (TextUtils.isEmpty(params.getAccountId()) || TextUtils.isEmpty(params.getAppInstallId())) {
            return false;
        }
        monitoringParams = params;
        return true;
    }

    public boolean isPlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
