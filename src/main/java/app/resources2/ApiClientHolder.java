package app.resources2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import core.LivePersonCore;

/**
 * The messaging SDK's hold on its host app: the application context it was initialized with.
 */
public final class ApiClientHolder {
    public static final ApiClientHolder instance = new ApiClientHolder();

    private Context applicationContext;
    private Handler handler;

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The start of the SDK's file provider authority; the host app's package name follows it.
     */
    public static String getAuthorityPrefix() {
        return "fileprovider.";
    }

    /**
     * A crash inside the SDK shuts the SDK down, so that it does not crash the app again.
     */
    public void handleLibraryCrash() {
        LivePersonCore.getInstance().shutDown();
    }

    /**
     * The handler on the main thread where the SDK posts (and cancels) work that touches what the
     * host sees.
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
