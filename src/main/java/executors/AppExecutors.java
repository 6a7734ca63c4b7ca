package executors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.session.SessionState;
import monitoring.MonitoringInternalInitParams;

/**
 * The messaging SDK's shared state: the monitoring session once monitoring is set up, and the
 * main thread that results are posted to.
 */
public final class AppExecutors {
    public static final AppExecutors instance = new AppExecutors();

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile SessionState sessionState;

    public boolean isMonitoringInitialized() {
        return sessionState != null;
    }

    /**
     * Monitoring starts for an account and an app install; false when either is missing.
     */
    public boolean initializeMonitoring(MonitoringInternalInitParams params) {
        if (TextUtils.isEmpty(params.getAccountId()) || TextUtils.isEmpty(params.getAppInstallId())) {
            return false;
        }
        sessionState = new SessionState(params.getApplicationContext(), params.getAccountId(), params.getAppInstallId());
        return true;
    }

    /**
     * The monitoring session, or null before monitoring is set up.
     */
    public SessionState getSessionState() {
        return sessionState;
    }

    public void post(Runnable runnable) {
        mainThread.post(runnable);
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
